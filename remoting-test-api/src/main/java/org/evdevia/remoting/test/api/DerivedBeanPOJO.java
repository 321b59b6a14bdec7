package org.evdevia.remoting.test.api;

import java.util.List;
import java.util.Map;

/**
 * A bean that adds a flag, a character, an enum and collections of base beans to its superclass.
 */
public class DerivedBeanPOJO extends BaseBeanPOJO {

    private static final long serialVersionUID = 1L;

    /** A further text. */
    private String e;

    /** A flag. */
    private Boolean f;

    /** A character. */
    private char g;

    /** An enum constant. */
    private TestEnum testEnum;

    /** Base beans in order. */
    private List<BaseBeanPOJO> baseList;

    /** Base beans by name. */
    private Map<String, BaseBeanPOJO> stringMap;

    /** Base beans by number. */
    private Map<Long, BaseBeanPOJO> longMap;

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public Boolean getF() {
        return f;
    }

    public void setF(Boolean f) {
        this.f = f;
    }

    public char getG() {
        return g;
    }

    public void setG(char g) {
        this.g = g;
    }

    public TestEnum getTestEnum() {
        return testEnum;
    }

    public void setTestEnum(TestEnum testEnum) {
        this.testEnum = testEnum;
    }

    public List<BaseBeanPOJO> getBaseList() {
        return baseList;
    }

    public void setBaseList(List<BaseBeanPOJO> baseList) {
        this.baseList = baseList;
    }

    public Map<String, BaseBeanPOJO> getStringMap() {
        return stringMap;
    }

    public void setStringMap(Map<String, BaseBeanPOJO> stringMap) {
        this.stringMap = stringMap;
    }

    public Map<Long, BaseBeanPOJO> getLongMap() {
        return longMap;
    }

    public void setLongMap(Map<Long, BaseBeanPOJO> longMap) {
        this.longMap = longMap;
    }

    @Override
    public String toString() {
        return super.toString() + "[e=" + e + ", f=" + f + ", g=" + g + ", testEnum=" + testEnum + ", baseList="
                + baseList + ", stringMap=" + stringMap + ", longMap=" + longMap + "]";
    }
}
