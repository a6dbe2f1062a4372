// Stand-in for the Paper API: the server's help index; names are found ignoring case, the first topic of a name stays.
package org.bukkit.help;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HelpMap {
    private final Map<String, HelpTopic> topics = new ConcurrentHashMap<>();

    public void addTopic(HelpTopic topic) {
        topics.putIfAbsent(topic.getName().toLowerCase(Locale.ROOT), topic);
    }

    public void clear() {
        topics.clear();
    }

    public HelpTopic getHelpTopic(String name) {
        return topics.get(name.toLowerCase(Locale.ROOT));
    }
}
