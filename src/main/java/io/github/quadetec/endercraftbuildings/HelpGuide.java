/*
 * Loads the packaged help text once, translates its '&' color codes and publishes itself in the
 * server help map; register is the only way to build one, because the constructor is private. When
 * a sender opens the topic, getFullText runs textFor to keep or drop each
 * [admin:permission]...[/admin] section according to that sender's permissions. Players receive
 * the filtered text, followed one tick later by a separate clickable links message. Other senders
 * get the same two links appended as plain colored lines.
 */
package io.github.quadetec.endercraftbuildings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.Plugin;

/** Bukkit help-map entry backed by the packaged help.txt file. */
final class HelpGuide extends HelpTopic {
    static final String REPOSITORY = "https://git.example/builder/plugins";

    /**
     * Group 1 is the permission node up to the first ']' and group 2 is the lazily matched body up
     * to the next [/admin]. (?s) lets the body span lines, and the optional \R after each tag
     * swallows the line break, so a hidden block leaves no blank line. Example:
     * "[admin:a.b]\nSecret\n[/admin]\n" gives group 1 "a.b" and group 2 "Secret\n".
     */
    private static final Pattern ADMIN_BLOCK =
            Pattern.compile("(?s)\\[admin:([^\\]]+)]\\R?(.*?)\\[/admin]\\R?");

    private final Plugin plugin;
    private final String guideUrl;
    private final String text;

    private HelpGuide(final Plugin plugin, final String sourcePath, final String text) {
        this.plugin = plugin;
        this.guideUrl = REPOSITORY + "/tree/main/" + sourcePath;
        this.text = text;
        this.name = plugin.getName();
        // The description may be null, so the empty string keeps shortText non-null.
        this.shortText = Objects.requireNonNullElse(plugin.getPluginMeta().getDescription(), "");
        // fullText keeps every admin block, but the getFullText override below filters it per
        // sender.
        this.fullText = text;
    }

    /** Loads help.txt and publishes it in the server-wide help map. */
    static HelpGuide register(final Plugin plugin, final String sourcePath) {
        final HelpGuide topic = new HelpGuide(plugin, sourcePath, load(plugin));
        plugin.getServer().getHelpMap().addTopic(topic);
        return topic;
    }

    private static String load(final Plugin plugin) {
        try (final InputStream in = plugin.getResource("help.txt")) {
            // A jar without help.txt fails registration outright, and try-with-resources closes
            // the stream on every path.
            if (in == null) throw new IllegalStateException("Missing help.txt in plugin jar");
            // CRLF is normalized to "\n" so that line handling does not depend on the platform
            // that wrote the file.
            final String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n").strip();
            return ChatColor.translateAlternateColorCodes('&', text);
        } catch (final IOException e) {
            throw new IllegalStateException("Could not read help.txt", e);
        }
    }

    String guideUrl() {
        return guideUrl;
    }

    @Override
    public boolean canSee(final CommandSender sender) {
        // amendedPermission comes from the server's help configuration, and null lets every sender
        // see the topic.
        return amendedPermission == null || sender.hasPermission(amendedPermission);
    }

    @Override
    public String getFullText(final CommandSender sender) {
        final String selected = textFor(sender);
        if (sender instanceof Player player) {
            // Scheduling needs an enabled plugin, so while disabling the links are simply skipped.
            if (plugin.isEnabled()) {
                // runTask defers the links to the next tick so they arrive after the returned text
                // is shown. The player may leave in between, which is why isOnline is checked.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) player.sendMessage(links());
                });
            }
            return selected;
        }
        // Non-player senders such as the console cannot click components, so they get the URLs as
        // text.
        return selected + "\n" + ChatColor.GOLD + "Full guide: " + ChatColor.WHITE + guideUrl
                + "\n" + ChatColor.GOLD + "Report an issue: " + ChatColor.WHITE + REPOSITORY
                + "/issues";
    }

    String textFor(final CommandSender sender) {
        final Matcher matcher = ADMIN_BLOCK.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final boolean visible = sender.hasPermission(matcher.group(1).strip());
            // quoteReplacement stops '$' or '\' in the body from being read as group references.
            matcher.appendReplacement(result,
                    visible ? Matcher.quoteReplacement(matcher.group(2)) : "");
        }
        matcher.appendTail(result);
        // Stripping removes the blank edges left when the first or last section is hidden.
        return result.toString().strip();
    }

    Component links() {
        return Component.text(plugin.getName() + ": ", NamedTextColor.GOLD)
                .append(link("[Full guide on GitHub]", guideUrl, NamedTextColor.AQUA))
                .append(Component.text(" "))
                .append(link("[Report an issue]", REPOSITORY + "/issues", NamedTextColor.YELLOW));
    }

    /**
     * The link is underlined, opens the URL when clicked and shows the URL on hover.
     */
    private static Component link(final String label, final String url, final NamedTextColor color) {
        return Component.text(label, color).decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(Component.text(url));
    }
}
