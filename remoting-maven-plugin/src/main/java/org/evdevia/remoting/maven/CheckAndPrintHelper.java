package org.evdevia.remoting.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.maven.plugin.logging.Log;
import org.evdevia.util.datetime.ISO8601Format;

/// Lets generated source files provide a nice identification.
/// 
/// Let's generated source answer the following three questions
/// - Are you generated?
/// - Who generated you?
/// - And when?
/// 
/// Check, before printing wether the file to be printed is "sufficiently
/// different" and print it only then.
/// 
public class CheckAndPrintHelper {
	public static void checkAndPrint(
			Log log,
			List<String> sList,
			File file,
			String generator,
			ProgrammingLanguage pl) throws IOException {
		// Check, if the list is sufficiently different
		if (file.exists()) {
			int headerLines = 8;
			if (pl == ProgrammingLanguage.PYTHON) {
				headerLines = 7;
			}
			Boolean check = CheckAndPrintHelper.isChange(sList, file, headerLines);
			if (check == Boolean.TRUE) {
				log.info("File " + file.getName() + " changed. Overwriting file.");
			} else {
				if (check != null) {
					log.info("File " + file.getName() + " did not change.");
					return;
				}
				log.info("Regenerating " + file.getName() + " in order to overwrite wrong 1.3.x $Id$ plugin header.");
			}
		} else {
			log.info("File " + file.getName() + " doesn't exist. Writing file.");
		}
		PrintWriter pw = new PrintWriter(file, "utf-8"); // Encoding.
		ISO8601Format fmt = new ISO8601Format(ISO8601Format.DATETIME_FORMAT);
		// Print a generic header
		if (pl == ProgrammingLanguage.PYTHON) {
			pw.println("'''");
			pw.println("..");
			pw.println("  File: " + file.getName());
			pw.println("  generated: " + fmt.format(Calendar.getInstance()));
			pw.println("  generator: " + generator + ".");
			pw.println("  Note: Use 'mvn process-sources' to regenerate this file.");
			pw.println("'''");
		} else {
			pw.println("//");
			pw.println("// This is a generated source file, do not edit it.");
			pw.println("//");
			pw.println("// File: " + file.getName());
			pw.println("// generated: " + fmt.format(Calendar.getInstance()));
			pw.println("// generator: " + generator + ".");
			pw.println("// Note: Use 'mvn process-sources' to regenerate this file.");
			pw.println("//");
		}
		// Print src
		for (String line : sList) {
			pw.println(line);
		}
		pw.close();
	}
	private static Boolean isChange(List<String> sList, File file, int headerLines) throws IOException {
		// Skip the header of the existing file and compare the remaining lines
		try (LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
			// Skip header
			String line;
			while (lnr.getLineNumber() < headerLines && (line = lnr.readLine()) != null) {
				// Bug in 1.3.x plugin: wrong $Id$ header line
				if ("// $Id: CheckAndPrintHelper.java 334 2015-06-17 13:48:44Z remoting $".equals(line)) {
					return null; // Indicate this in the return value.
				}
			}
			// Read in all following lines
			List<String> oList = new ArrayList<>(sList.size() * 2);
			while ((line = lnr.readLine()) != null) {
				oList.add(line);
			}
			lnr.close();
			return !oList.equals(sList);
		}
	}
}
