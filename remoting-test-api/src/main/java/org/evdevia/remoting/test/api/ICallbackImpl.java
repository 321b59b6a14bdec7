package org.evdevia.remoting.test.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The callback that {@link IBeanImpl#returnCallback()} hands out: it answers with what it gets.
 */
public class ICallbackImpl implements ICallback {

    private static final Logger log = LoggerFactory.getLogger(ICallbackImpl.class);

    @Override
    public Object callBack(Object o) {
        log.info("callBack: o=" + o);
        return o;
    }

    @Override
    public void throwMe() throws BeanException {
        throw new BeanException("Callback throws me!");
    }

    @Override
    public void close() {
        log.info("close");
    }
}
