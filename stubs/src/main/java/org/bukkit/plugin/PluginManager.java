// Stand-in for the Paper server: loads, enables and disables plug-ins and passes events to their handlers.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Server server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Reads plugin.yml through the loader and creates the main class; its data folder is pluginsFolder/NAME. */
    public Plugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        Plugin plugin = (Plugin) loader.loadClass(String.valueOf(yml.get("main"))).getConstructor().newInstance();
        plugin.server = server;
        plugin.meta = new PluginMeta(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")),
                (String) yml.get("description"));
        plugin.loader = loader;
        plugin.dataFolder = new File(pluginsFolder, name);
        return plugin;
    }

    /** A plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        plugin.enabled = true;
        try {
            plugin.onEnable();
        } catch (RuntimeException failure) {
            disablePlugin(plugin);
            throw failure;
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.enabled) return;
        plugin.enabled = false;
        try {
            // An exception from onDisable reaches the caller once cleanup has run, whereas Bukkit
            // logs it instead.
            plugin.onDisable();
        } finally {
            server.getScheduler().cancelTasks(plugin);
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, whereas Bukkit also registers non-public handlers
        // declared on the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Calls the handlers LOWEST to MONITOR, skipping ignoreCancelled ones once the event is cancelled. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                // The handler's exception is rethrown and ends dispatch, whereas Bukkit logs it
                // and goes on with the remaining handlers.
                throw failure.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
