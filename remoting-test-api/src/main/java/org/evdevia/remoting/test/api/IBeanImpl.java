/*
 * Implements the contract by handing each argument straight back, logging object and collection
 * echoes at info level while primitive and enum echoes return silently. The builders create a new
 * bean and set each parameter through its setter. sendCallback drives a caller-supplied callback
 * through throwMe, callBack and close, in that order.
 */
package org.evdevia.remoting.test.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBeanImpl implements IBean {

    private static final Logger log = LoggerFactory.getLogger(IBeanImpl.class);

    @Override
    public Object echo(Object o) {
        log.info("echo: o=" + o);
        return o;
    }

    @Override
    public List<BaseBeanPOJO> echoList(List<BaseBeanPOJO> o) {
        log.info("echoList: o=" + o);
        return o;
    }

    @Override
    public Map<String, BaseBeanPOJO> echoStringMap(Map<String, BaseBeanPOJO> o) {
        log.info("echoStringMap: o=" + o);
        return o;
    }

    @Override
    public Map<Long, BaseBeanPOJO> echoLongMap(Map<Long, BaseBeanPOJO> o) {
        log.info("echoLongMap: o=" + o);
        return o;
    }

    @Override
    public BaseBeanPOJO buildBaseBeanPOJO(String a, Long b, String c, UUID d) {
        BaseBeanPOJO ret = new BaseBeanPOJO();
        ret.setA(a);
        ret.setB(b);
        ret.setC(c);
        ret.setD(d);
        return ret;
    }

    @Override
    public DerivedBeanPOJO buildDerivedBeanPOJO(String a, Long b, String c, UUID d, String e, Boolean f, char g,
            TestEnum testEnum, List<BaseBeanPOJO> baseList, Map<String, BaseBeanPOJO> stringMap,
            Map<Long, BaseBeanPOJO> longMap) {
        DerivedBeanPOJO ret = new DerivedBeanPOJO();
        ret.setA(a);
        ret.setB(b);
        ret.setC(c);
        ret.setD(d);
        ret.setE(e);
        ret.setF(f);
        ret.setG(g);
        ret.setTestEnum(testEnum);
        // The list and maps go to the setters exactly as received; whether they are copied depends
        // on the setters.
        ret.setBaseList(baseList);
        ret.setStringMap(stringMap);
        ret.setLongMap(longMap);
        return ret;
    }

    @Override
    public Object throwMe() throws BeanException {
        // Always throws, so no value is ever returned.
        throw new BeanException("Throw me!");
    }

    @Override
    public ICallback returnCallback() {
        log.info("returnCallback");
        // Each call creates a new ICallbackImpl; this class keeps no callback state.
        return new ICallbackImpl();
    }

    @Override
    public void sendCallback(ICallback cb, Object o) throws BeanException {
        // Only the exact String "throw" triggers cb.throwMe(); calling equals on the literal means
        // a null o simply skips this branch. If throwMe throws, the logging, callBack and close
        // steps below never run.
        if ("throw".equals(o)) {
            cb.throwMe();
        }
        log.info("sendCallback: o=" + o);
        // The callback's result is only logged; the method itself returns nothing.
        Object r = cb.callBack(o);
        log.info("sendCallback: r=" + r);
        // Reached only when throwMe and callBack both return normally, since there is no finally
        // block.
        cb.close();
    }

    @Override
    public boolean echoBoolean(boolean b) {
        // Primitive echoes skip logging and return the value unchanged.
        return b;
    }

    @Override
    public byte echoByte(byte b) {
        return b;
    }

    @Override
    public char echoChar(char c) {
        return c;
    }

    @Override
    public double echoDouble(double d) {
        return d;
    }

    @Override
    public float echoFloat(float f) {
        return f;
    }

    @Override
    public int echoInt(int i) {
        return i;
    }

    @Override
    public long echoLong(long l) {
        return l;
    }

    @Override
    public short echoShort(short s) {
        return s;
    }

    @Override
    public TestEnum echoEnum(TestEnum e) {
        // Returns the same constant it received, including null.
        return e;
    }

}
