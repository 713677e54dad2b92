/*
 * A message carrying free text; TypeMapper sends it to the "log" output unless its type names a
 * custom message.
 */
package com.ai.aif.log4x.message.format;

public class Log extends Message {

    protected String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
