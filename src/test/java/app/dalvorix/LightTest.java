package app.dalvorix;

import static org.junit.Assert.assertEquals;

import java.util.function.IntBinaryOperator;

import org.junit.Test;

/** A 120 x 160 sheet whose luma comes from f(x, y), with the given colourfulness everywhere. */
public class LightTest {
    static int flags(IntBinaryOperator f, float chroma, float frameMean) {
        float[] y = new float[120 * 160], c = new float[120 * 160];
        for (int i = 0; i < y.length; i++) {
            y[i] = f.applyAsInt(i % 120, i / 120);
            c[i] = chroma;
        }
        return Light.check(y, c, 120, 160, frameMean).flags;
    }

    /** Paper of luma p with a dark line of print every fourth row. */
    static int text(int y, int p) {
        return y % 4 == 0 ? 40 : p;
    }

    @Test
    public void aDarkFrameOrDimPaperInADimRoomIsDark() {
        assertEquals(0, flags((x, y) -> text(y, 230), 0, 120));
        assertEquals(Light.DARK, flags((x, y) -> text(y, 230), 0, 50));
        assertEquals(Light.DARK, flags((x, y) -> text(y, 90), 0, 65));
        assertEquals(0, flags((x, y) -> text(y, 230), 0, 65));
    }

    @Test
    public void unevenLightIsJudgedStricterOnGreyPaperAndNotOnBlackOne() {
        IntBinaryOperator halves = (x, y) -> text(y, x < 60 ? 230 : 100); // cell ratio 0.43
        assertEquals(Light.UNEVEN, flags(halves, 0, 120));
        assertEquals(0, flags(halves, 40, 120));
        assertEquals(0, flags((x, y) -> x < 60 ? 30 : 10, 0, 120));
    }

    @Test
    public void aWashedOutPatchAmidPrintOrAWhollyWashedSheetIsGlare() {
        assertEquals(Light.GLARE, flags((x, y) -> patch(x, y) ? 255 : text(y, 230), 0, 120));
        assertEquals(Light.GLARE, flags((x, y) -> 255, 0, 120));
        // A bright patch on a blank sheet hides no print.
        assertEquals(0, flags((x, y) -> patch(x, y) ? 255 : 240, 0, 120));
    }

    static boolean patch(int x, int y) {
        return x > 30 && x < 70 && y > 40 && y < 80;
    }
}
