/*
 * Holds one row's data for recylerview_adapter: the file path used to open, load, move and delete
 * it, the shown title, and a replaceable last-modified value.
 */
package com.evlavio.tech;

class recylerview_map_adapter {

    private String filePath,title;
    private Long lastModifed;

    recylerview_map_adapter(String filePath,String title,Long lastModifed) {
        this.filePath = filePath;
        this.title=title;
        this.lastModifed = lastModifed;
    }

    public String getFilePath() {
        return this.filePath;
    }
    public Long getLastModifed(){
        return this.lastModifed;
    }

    public String  getTitle(){return  this.title;}

    public void setLastModifed(Long lastModifed){
        this.lastModifed = lastModifed;
    }

}
