/*
 * Immutable record of one verified response: its content together with the content type and
 * character set that were reported with it.
 */
package com.landelix.agent.api;

public class LastVerification {
    private String content;
    private String contentType;
    private String charSet;

    public LastVerification(String content, String contentType, String charSet) {
        this.content = content;
        this.contentType = contentType;
        this.charSet = charSet;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharSet() {
        return charSet;
    }
}
