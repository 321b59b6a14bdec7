package org.evdevia.remoting.cmd;

import org.evdevia.remoting.loading.ClassBytes;

/**
 * The answer to a {@link LoadClassCmd}; null class bytes when the server has no such class.
 */
public class ReturnClassBytesCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private ClassBytes classBytes;

	public ReturnClassBytesCmd(ClassBytes classBytes) {
		this.classBytes = classBytes;
	}

	public ClassBytes getClassBytes() {
		return classBytes;
	}

	@Override
	protected void accept(CmdVisitorSupport visitor) {
		visitor.visit(this);
	}
}
