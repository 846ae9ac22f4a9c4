package com.elvinex.d2r;

/**
 * Rules for the text input the engine asks for (DmActivity.openInput): hero names, quantities
 * and free text. normalize() returns an already normalized text unchanged, since openInput
 * normalizes again on every change and would loop otherwise.
 */
final class TextInputRules {
    private TextInputRules() {
    }

    /**
     * With numericMax >= 0: digits only, no leading zeros, at most numericMax. With nameRule:
     * letters only plus at most one '-' or '_' (the first one kept), at most maxChars. Otherwise
     * the text cut to maxChars. maxChars <= 0 means no length cap.
     */
    static String normalize(String text, int maxChars, boolean nameRule, int numericMax) {
        if (text == null) text = "";
        StringBuilder b = new StringBuilder();
        if (numericMax >= 0) {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // A zero is dropped while nothing precedes it; a lone "0" stays.
                if (ch >= '0' && ch <= '9' && (ch != '0' || b.length() > 0)) b.append(ch);
            }
            if (b.length() == 0) return text.indexOf('0') >= 0 ? "0" : "";
            // More than 18 digits is over any int maximum without parsing it.
            return b.length() > 18 || Long.parseLong(b.toString()) > numericMax
                    ? String.valueOf(numericMax) : b.toString();
        }
        if (nameRule) {
            boolean sep = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (Character.isLetter(ch)) b.append(ch);
                else if ((ch == '-' || ch == '_') && !sep) {
                    sep = true;
                    b.append(ch);
                }
            }
            text = b.toString();
        }
        if (maxChars <= 0 || text.length() <= maxChars) return text;
        // A cut between the two halves of a surrogate pair drops the pair's first half too.
        int n = Character.isHighSurrogate(text.charAt(maxChars - 1)) ? maxChars - 1 : maxChars;
        return text.substring(0, n);
    }

    /**
     * 0 when the name may be confirmed, 1 when it has fewer than two letters (dmNameTooShort),
     * 2 when it starts or ends with '-' or '_' (dmNameEdge). The edge is checked first, so "a-"
     * gets 2. An empty name is fine: the game then picks a random one (dmNameBlankRandom).
     */
    static int nameError(String text) {
        if (text.isEmpty()) return 0;
        char first = text.charAt(0), last = text.charAt(text.length() - 1);
        if (first == '-' || first == '_' || last == '-' || last == '_') return 2;
        int letters = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) letters++;
        }
        return letters < 2 ? 1 : 0;
    }
}
