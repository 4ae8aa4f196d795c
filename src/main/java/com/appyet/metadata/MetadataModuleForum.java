package com.appyet.metadata;

public class MetadataModuleForum {
    public String Guid;
    /** The forum's site, ending in "/". */
    public String Url;
    public String ConsumerKey;
    public String ConsumerSecret;
}
