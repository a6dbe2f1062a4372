// Stand-in for the Paper API: a plug-in's name, version, main class and description from plugin.yml.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String name, String version, String mainClass, String description) {

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
