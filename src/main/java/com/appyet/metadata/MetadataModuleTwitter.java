/*
 * Plain holder for one Twitter entry of the metadata, filled field by field by MetadataManager.
 */
package com.appyet.metadata;

public class MetadataModuleTwitter {
    public String Guid;
    public String ConsumerKey;
    public String ConsumerSecret;
    /** User, Search, Collection or List. */
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
