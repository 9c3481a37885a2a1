/*
 * One formatting range over message text, from start for length characters, holding either a style
 * or a mention ACI. The factories set exactly one of the two and leave the other null, and
 * MessageData.encode checks the mention first.
 */
package io.pelvilin.clientdata.message;

public record BodyRange(int start, int length, Style style, String mentionAci) {

    public enum Style {
        BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE
    }

    public static BodyRange fromStyle(Style style, int start, int length) {
        return new BodyRange(start, length, style, null);
    }

    public static BodyRange fromMentionAci(String mentionAci, int start, int length) {
        return new BodyRange(start, length, null, mentionAci);
    }

    public boolean isStyled() {
        return style != null;
    }

    public boolean isMention() {
        return mentionAci != null;
    }
}
