package com.appyet.data;

/** One module of the app, as the metadata lists it; Type is "Twitter" or "Forum". */
public class Module {
    private final long moduleId;
    private final String guid;
    private final String name;
    private final String type;

    public Module(long moduleId, String guid, String name, String type) {
        this.moduleId = moduleId;
        this.guid = guid;
        this.name = name;
        this.type = type;
    }

    public long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
