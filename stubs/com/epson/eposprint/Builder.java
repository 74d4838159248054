/* Stand-in for the Epson ePOS-Print SDK (com.epson.eposprint), which the registry does not
 * serve: only the members this app calls. It collects the print job as ESC/POS command bytes,
 * which Print sends to the printer. */
package com.epson.eposprint;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Builder {
    public static final int MODEL_ANK = 0;
    public static final int MODEL_JAPANESE = 1;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final int FONT_A = 0;
    public static final int FONT_B = 1;

    public static final int LANG_EN = 0;
    public static final int LANG_JA = 1;

    public static final int CUT_NO_FEED = 0;
    public static final int CUT_FEED = 1;

    public static final int DRAWER_1 = 0;
    public static final int DRAWER_2 = 1;
    public static final int PULSE_100 = 0;

    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private final String printerModel;
    private Charset charset;

    public Builder(String printerModel, int lang, Context context) throws EposException {
        if (printerModel == null) throw new EposException(EposException.ERR_PARAM);
        this.printerModel = printerModel;
        this.charset = lang == MODEL_JAPANESE ? Charset.forName("Shift_JIS") : Charset.forName("US-ASCII");
    }

    /** The ESC/POS bytes collected so far. */
    public byte[] getCommands() {
        return commands.toByteArray();
    }

    public void clearCommandBuffer() {
        commands.reset();
    }

    public void addText(String text) throws EposException {
        if (text == null) throw new EposException(EposException.ERR_PARAM);
        byte[] bytes = text.getBytes(charset);
        commands.write(bytes, 0, bytes.length);
    }

    public void addTextAlign(int align) throws EposException {
        check(align, ALIGN_LEFT, ALIGN_RIGHT);
        write(0x1b, 'a', align);
    }

    public void addTextFont(int font) throws EposException {
        check(font, FONT_A, FONT_B);
        write(0x1b, 'M', font);
    }

    public void addTextLang(int lang) throws EposException {
        check(lang, LANG_EN, LANG_JA);
        charset = lang == LANG_JA ? Charset.forName("Shift_JIS") : Charset.forName("US-ASCII");
    }

    public void addTextLineSpace(int linespc) throws EposException {
        check(linespc, 0, 255);
        write(0x1b, '3', linespc);
    }

    /** Character width and height, 1 to 8 times. */
    public void addTextSize(int width, int height) throws EposException {
        check(width, 1, 8);
        check(height, 1, 8);
        write(0x1d, '!', ((width - 1) << 4) | (height - 1));
    }

    /** Each of reverse, underline and emphasis is 0 (off) or 1 (on); color is 1 or more. */
    public void addTextStyle(int reverse, int ul, int em, int color) throws EposException {
        check(reverse, 0, 1);
        check(ul, 0, 1);
        check(em, 0, 1);
        // The color argument is neither checked nor written, so any value passes and no color
        // command is sent; a color chosen through the SDK has no effect in this stub.
        write(0x1d, 'B', reverse);
        write(0x1b, '-', ul);
        write(0x1b, 'E', em);
    }

    public void addFeedUnit(int unit) throws EposException {
        check(unit, 0, 255);
        write(0x1b, 'J', unit);
    }

    public void addCut(int type) throws EposException {
        check(type, CUT_NO_FEED, CUT_FEED);
        if (type == CUT_FEED) {
            write(0x1d, 'V', 66, 0);
        } else {
            write(0x1d, 'V', 1);
        }
    }

    /** Opens a cash drawer: a 100 ms pulse on the given connector pin. */
    public void addPulse(int drawer, int time) throws EposException {
        check(drawer, DRAWER_1, DRAWER_2);
        // The time argument is ignored. The pulse is always ESC p with the fixed values 50 and 50,
        // which in units of 2 ms give 100 ms on and 100 ms off, whatever length is asked for.
        write(0x1b, 'p', drawer, 50, 50);
    }

    private static void check(int value, int min, int max) throws EposException {
        if (value < min || value > max) throw new EposException(EposException.ERR_PARAM);
    }

    private void write(int... bytes) {
        for (int b : bytes) commands.write(b);
    }
}
