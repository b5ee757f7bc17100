/*
 * Stand-in for the Tune SDK's event (not served by any registry): a name with four attributes.
 */
package com.tune;

public class TuneEvent {
    private final String mName;
    private final String[] mAttributes = new String[4];

    public TuneEvent(String name) {
        mName = name;
    }

    public TuneEvent withAttribute1(String value) {
        mAttributes[0] = value;
        return this;
    }

    public TuneEvent withAttribute2(String value) {
        mAttributes[1] = value;
        return this;
    }

    public TuneEvent withAttribute3(String value) {
        mAttributes[2] = value;
        return this;
    }

    public TuneEvent withAttribute4(String value) {
        mAttributes[3] = value;
        return this;
    }

    @Override
    public String toString() {
        return mName + java.util.Arrays.toString(mAttributes);
    }
}
