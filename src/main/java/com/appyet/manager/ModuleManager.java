/*
 * Holds the module list from the metadata and finds a module by id with a linear scan. getModule
 * returns the first match, or null when no module has that id. setCurrentModule only stores the
 * id.
 */
package com.appyet.manager;

import com.appyet.data.Module;

import java.util.List;

public class ModuleManager {
    private final List<Module> modules;
    private long currentModuleId;

    public ModuleManager(List<Module> modules) {
        this.modules = modules;
    }

    public List<Module> getModules() {
        return modules;
    }

    public Module getModule(long moduleId) {
        for (Module module : modules) {
            if (module.getModuleId() == moduleId) {
                return module;
            }
        }
        return null;
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}
