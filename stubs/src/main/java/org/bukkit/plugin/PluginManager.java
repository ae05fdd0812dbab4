/*
 * Stand-in for the server API's PluginManager: the server's plug-ins, their enabling and disabling,
 * and the listeners that their events go to.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public final class PluginManager {

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new ArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Adds the plug-in to the server and enables it; an error thrown from onEnable is logged and
     * disables it.
     */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.putIfAbsent(plugin.getName(), plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable error) {
            Bukkit.getConsoleSender().sendMessage("Error occurred while enabling " + plugin.getName() + ": " + StandInServer.stackTrace(error));
            disablePlugin(plugin);
        }
    }

    /**
     * Runs the plug-in's onDisable, once, and drops its listeners.
     */
    public void disablePlugin(Plugin plugin) {
        listeners.removeIf(entry -> entry.getValue() == plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(listener, plugin));
    }

    /**
     * Hands the event to each @EventHandler method, in the order of registration, whose parameter
     * takes it. An error in one handler is logged and the others still run.
     */
    public void callEvent(Object event) {
        for (Map.Entry<Listener, Plugin> entry : List.copyOf(listeners)) {
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.invoke(entry.getKey(), event);
                } catch (ReflectiveOperationException exception) {
                    Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                    Bukkit.getConsoleSender().sendMessage("Could not pass event " + event.getClass().getSimpleName()
                            + " to " + entry.getValue().getName() + ": " + StandInServer.stackTrace(cause));
                }
            }
        }
    }

    /**
     * The default for the permission in the plugin.yml of the first plug-in that declares it, or
     * null.
     */
    public String getPermissionDefault(String permission) {
        for (JavaPlugin plugin : plugins.values()) {
            String value = plugin.getDescription().getPermissionDefault(permission);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
