/*
 * Declares a contract whose methods return their argument unchanged for objects, lists, String- or
 * Long-keyed maps, each primitive type and an enum. Other methods build bean objects from field
 * values, throw a checked exception, or pass callback objects either way.
 */
package org.evdevia.remoting.test.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IBean {
	Object echo(Object o);

	List<BaseBeanPOJO> echoList(List<BaseBeanPOJO> o);

	Map<String, BaseBeanPOJO> echoStringMap(Map<String, BaseBeanPOJO> o);

	Map<Long, BaseBeanPOJO> echoLongMap(Map<Long, BaseBeanPOJO> o);

	BaseBeanPOJO buildBaseBeanPOJO(String a, Long b, String c, UUID d);

	DerivedBeanPOJO buildDerivedBeanPOJO(String a, Long b, String c, UUID d, String e, Boolean f, char g, TestEnum h,
			List<BaseBeanPOJO> baseList, Map<String, BaseBeanPOJO> stringMap, Map<Long, BaseBeanPOJO> longMap);

	/**
	 * Declared to return Object, but the implementation shown always throws BeanException instead.
	 */
	Object throwMe() throws BeanException;

	ICallback returnCallback();

	void sendCallback(ICallback cb, Object o) throws BeanException;

	boolean echoBoolean(boolean b);

	byte echoByte(byte b);

	short echoShort(short s);

	int echoInt(int i);

	long echoLong(long l);

	float echoFloat(float f);

	double echoDouble(double d);

	char echoChar(char c);

	TestEnum echoEnum(TestEnum e);
}
