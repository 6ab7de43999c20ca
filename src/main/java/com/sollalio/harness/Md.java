/*
 * Converts Markdown-like text to a Spanned by building an HTML string and passing it to
 * Html.fromHtml. render cuts out triple-backtick fences and escapes their contents into <tt>
 * blocks. The text between fences goes to inline, which handles headings and bullets line by line
 * and then applies the code, bold, italic and link patterns. The patterns run on text that is
 * already escaped, so angle brackets in the input show up as text, not markup.
 */
package com.sollalio.harness;

import android.text.Html;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders a small subset of Markdown to styled text via HTML, without a library. */
final class Md {
    private Md() {
    }

    private static final Pattern FENCE =
            Pattern.compile("```[a-zA-Z0-9_-]*\\n?([\\s\\S]*?)```");
    private static final Pattern CODE = Pattern.compile("`([^`\\n]+)`");
    private static final Pattern BOLD = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*");
    /**
     * The lookarounds reject stars next to another star or a word character, so "a*b*c" stays
     * plain.
     */
    private static final Pattern ITAL = Pattern.compile("(?<![*\\w])\\*([^*\\n]+)\\*(?![*\\w])");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]\\n]+)\\]\\((https?://[^)\\s]+)\\)");

    static Spanned render(String text) {
        if (text == null) text = "";
        // Split out fenced blocks first so their contents are not touched by
        // the inline rules, then run the inline rules only outside the fences.
        StringBuilder html = new StringBuilder();
        Matcher m = FENCE.matcher(text);
        int last = 0;
        while (m.find()) {
            html.append(inline(text.substring(last, m.start())));
            // Raw newlines would collapse in fromHtml, so fence lines are turned into <br>.
            html.append("<tt>").append(esc(m.group(1)).replace("\n", "<br>")).append("</tt><br>");
            last = m.end();
        }
        html.append(inline(text.substring(last)));
        return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_COMPACT);
    }

    private static String inline(String s) {
        StringBuilder out = new StringBuilder();
        // The limit of -1 keeps trailing empty strings, so blank lines still produce their <br>.
        String[] lines = s.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // Headings collapse to bold text.
            boolean heading = trimmed.startsWith("#");
            if (heading) trimmed = trimmed.replaceFirst("^#+\\s*", "");
            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                trimmed = "• " + trimmed.substring(2);
            }
            // Only headings and bullets that start at column 0 use the trimmed text; other lines,
            // including indented bullets, keep their original text.
            String body = (heading || line.startsWith("- ") || line.startsWith("* "))
                    ? trimmed : line;
            String esc = esc(body);
            // Stars and brackets inside a code span become entities, so the bold, italic and link
            // rules below leave the span as it is.
            Matcher cm = CODE.matcher(esc);
            StringBuffer sb = new StringBuffer();
            while (cm.find()) cm.appendReplacement(sb, Matcher.quoteReplacement(
                    "<tt>" + cm.group(1).replace("*", "&#42;").replace("[", "&#91;") + "</tt>"));
            esc = cm.appendTail(sb).toString();
            // BOLD runs before ITAL so that "**x**" is taken as a pair before the single-star rule
            // sees it.
            esc = BOLD.matcher(esc).replaceAll("<b>$1</b>");
            esc = ITAL.matcher(esc).replaceAll("<i>$1</i>");
            esc = LINK.matcher(esc).replaceAll("<a href=\"$2\">$1</a>");
            if (heading) esc = "<b>" + esc + "</b>";
            out.append(esc);
            if (i < lines.length - 1) out.append("<br>");
        }
        return out.toString();
    }

    static String esc(String s) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
