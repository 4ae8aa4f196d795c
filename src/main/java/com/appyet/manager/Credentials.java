/*
 * Finds a forum module's consumer key or secret in three steps: the module id resolves to its
 * Module through moduleManager, its Guid resolves to the forum metadata entry, and the field is
 * read from that entry. An unknown id or Guid yields null, and the next dereference throws.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleForum;

import app.core.data.forum.ForumModule;

/** The app's consumer key and secret for each forum module, from the metadata. */
public class Credentials {
    private final ApplicationContext appContext;

    public Credentials(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public String getConsumerKey(ForumModule module) {
        return metadata(module).ConsumerKey;
    }

    public String getConsumerSecret(ForumModule module) {
        return metadata(module).ConsumerSecret;
    }

    private MetadataModuleForum metadata(ForumModule module) {
        return appContext.metadataManager.getForumMetadata(appContext.moduleManager.getModule(module.moduleId).getGuid());
    }
}
