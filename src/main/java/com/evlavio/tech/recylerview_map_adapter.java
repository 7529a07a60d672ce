package com.evlavio.tech;

class recylerview_map_adapter {

    private String url,title;
    private Long lastModifed;

    recylerview_map_adapter(String url,String title,Long lastModifed) {
        this.url = url;
        this.title=title;
        this.lastModifed = lastModifed;
    }

    public String getFilePath() {
        return this.url;
    }
    public Long getLastModifed(){
        return this.lastModifed;
    }

    public String  getTitle(){return  this.title;}

    public void setLastModifed(Long lastModifed){
        this.lastModifed = lastModifed;
    }

}
