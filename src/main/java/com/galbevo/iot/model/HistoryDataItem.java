/*
 * Two-element row of history data, holding a time and a value. Both are parsed lazily and cached.
 */
package com.galbevo.iot.model;

import com.galbevo.iot.utils.TaosTimeUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 历史数据中的条目item
 */
public class HistoryDataItem extends ArrayList<Object> {

    /**
     * 是否符合条件
     *
     * @return true代表符合条件
     */
    public boolean isValid() {
        // Callers should check this before date() or value(), which read indexes 0 and 1.
        return this.size() == 2;
    }

    private Date date;

    public Date date() {
        if (this.date == null) {
            // Element 0 goes through String.valueOf, so null becomes "null" before TaosTimeUtils
            // parses it.
            this.date = TaosTimeUtils.parse(String.valueOf(this.get(0)));
        }
        return this.date;
    }

    private Number value;

    /**
     * A Number element is returned as is. Any other element is parsed as a Float. On failure this
     * returns null and tries again on the next call.
     */
    public Number value() {
        if (this.value == null) {
            Object val = this.get(1);
            if (val instanceof Number) {
                this.value = (Number) val;
            } else {
                try {
                    this.value = Float.parseFloat(val.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return this.value;
    }

}
