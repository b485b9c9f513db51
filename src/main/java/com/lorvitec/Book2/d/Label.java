/*
 * Serializable pair of a label string and an integer count, with plain getters and setters and no
 * validation.
 */
package com.lorvitec.Book2.d;

import java.io.Serializable;

public class Label implements Serializable{
    /**
     * 标签名
     */
    private String label;
    private  int count;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
