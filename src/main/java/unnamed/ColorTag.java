/*
 * Represents one inline text tag: either a foreground and background colour pair or an index into
 * TextPager's inline icon set. TextPager.charWidthAt hands parse the body found between braces,
 * and parse returns null for anything it rejects. layoutText stores accepted tags in its lines so
 * that drawLine can switch colours or draw icons. A colour of -1 with background 0 is the default
 * state.
 */
package unnamed;

public class ColorTag {
    /**
     * Palette for the "s<n>" form: n must be 0 to 5, otherwise parse rejects the tag.
     */
    public static final int[] PALETTE = new int[]{16777215, 14095419, 5157631, 8244744, 16739328, 14091113};
    int color = -1;
    int bgColor = 0;
    /**
     * -1 marks a colour tag; hasImage tests against it.
     */
    int imageId = -1;

    public ColorTag() {
    }

    public ColorTag(int color, int bgColor) {
        this.color = color;
        this.bgColor = bgColor;
    }

    /**
     * TextPager uses this copy so the running line colour is an object separate from the tag
     * stored in the line.
     */
    public ColorTag(ColorTag ct) {
        this.color = ct.color;
        this.bgColor = ct.bgColor;
        this.imageId = ct.imageId;
    }

    public boolean hasImage() {
        return this.imageId != -1;
    }

    // Parses the body of a {...} tag: "id=n", "default" or "fc=..,bc=.."
    public static ColorTag parse(String s) {
        ColorTag ct = new ColorTag();

        try {
            if (s.startsWith("id")) {
                if (TextPager.inlineIcons == null) {
                    return null;
                } else {
                    ct.imageId = Integer.parseInt(s.substring(s.indexOf('=') + 1));
                    // An image id is accepted only inside the resolver's frame-set count.
                    return ct.imageId >= 0 && ct.imageId < TextPager.inlineIcons.getCount() ? ct : null;
                }
            } else if (s.startsWith("default")) {
                ct.color = -1;
                ct.bgColor = 0;
                return ct;
            } else if (!s.startsWith("fc")) {
                return null;
            } else {
                // Each comma-separated part must hold '='. Keys other than fc and bc are skipped,
                // and the body must start with fc, so a bc-only tag is rejected. Example:
                // "fc=s2,bc=ff" gives color PALETTE[2] and bgColor 255.
                String[] frag = ImageUtil.splitString(s, ',');

                for(int i = 0; i < frag.length; ++i) {
                    if (frag[i].indexOf('=') == -1) {
                        return null;
                    }

                    String v = frag[i].substring(frag[i].indexOf('=') + 1);
                    if (frag[i].startsWith("fc")) {
                        if (v.equals("default")) {
                            ct.color = -1;
                        } else if (v.startsWith("s")) {
                            ct.color = Integer.parseInt(v.substring(1));
                            if (ct.color >= 0 && ct.color < PALETTE.length) {
                                ct.color = PALETTE[ct.color];
                            } else {
                                return null;
                            }
                        } else {
                            // Plain hex must lie in 0..16777215, the largest 24-bit value.
                            ct.color = Integer.parseInt(v, 16);
                            if (ct.color < 0 || ct.color > 16777215) {
                                return null;
                            }
                        }
                    } else if (frag[i].startsWith("bc")) {
                        if (v.equals("default")) {
                            ct.bgColor = 0;
                        } else if (v.startsWith("s")) {
                            ct.bgColor = Integer.parseInt(v.substring(1));
                            if (ct.bgColor >= 0 && ct.bgColor < PALETTE.length) {
                                ct.bgColor = PALETTE[ct.bgColor];
                            } else {
                                return null;
                            }
                        } else {
                            // Unlike fc, only the upper bound is checked here, so bc=-1 passes and
                            // stores -1.
                            ct.bgColor = Integer.parseInt(v, 16);
                            if (ct.bgColor > 16777215) {
                                return null;
                            }
                        }
                    }
                }

                return ct;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toString() {
        return this.hasImage() ? new StringBuffer().append(" imageid = ").append(this.imageId).toString() : new StringBuffer().append("Color = ").append(this.color).append(" ").append(this.bgColor).toString();
    }
}
