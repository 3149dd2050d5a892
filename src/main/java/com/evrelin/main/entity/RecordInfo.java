/*
 * Holds one record's status, title, content, level, author, source and url behind getters and
 * setters, with every string starting empty and every number at zero, so a new object returns no
 * null until a setter stores one.
 */
package com.evrelin.main.entity;

public class RecordInfo {
    private int status = 0;
    private String title = "";
    private String content = "";
    private int level = 0;
    private String author = "";
    private String source = "";
    private String url = "";
    private int flags = 0;
    
    private int version = 0;
    
    /**
     * Unlike the fields above, code is public with no accessor, so callers read and write it
     * directly; it starts at 0.
     */
    public int code = 0;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
