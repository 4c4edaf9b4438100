/*
 * Robolectric tests for the behaviours that MultiTypeHolder takes on, depending on the constructor
 * used: error-correction bytes over a GaloisField, an HTTP callback that passes parse results to a
 * listener, a matrix printer, a ViewPager insets listener, a bottom-sheet insets callback, and
 * builders for service detail sections. Each test builds its holder directly and checks only what
 * can be seen from outside: arrays, listener calls, view padding and margins, section contents and
 * started intents.
 */
package com.chartboost.heliumsdk.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowInsets;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.jvm.functions.Function0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    /**
     * The Robolectric application serves as the context for the views, and its shadow records the
     * activities it starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The codeword must give 0 at each generator root alpha^(base + i). */
    private static void assertGeneratorRoots(GaloisField field, int[] codeword, int ecBytes) {
        // Evaluates the codeword as a polynomial at each root by Horner's rule, highest
        // coefficient first. Each step multiplies by x and then adds the next coefficient, and
        // addition in this field is xor.
        for (int i = 0; i < ecBytes; i++) {
            // Root i is the exp-table entry at base + i, read from the field itself, so fields
            // with different bases are checked at their own roots.
            int x = field.getExpTable()[field.getGeneratorBase() + i], value = 0;
            for (int c : codeword) {
                value = field.multiply(value, x) ^ c;
            }
            assertEquals("root " + i, 0, value);
        }
    }

    @Test
    public void errorCorrectionCodewordsAreMultiplesOfTheGenerator() {
        GaloisField qr = new GaloisField(0x011D, 256, 0);
        MultiTypeHolder encoder = new MultiTypeHolder(qr);
        // Three data bytes followed by one slot. The call below, asked for one error-correction
        // byte, fills that last slot.
        int[] parity = {1, 2, 4, 0};
        encoder.computeErrorCorrectionBytes(1, parity);
        assertEquals(7, parity[3]); // over base 0 one byte divides by x + 1: the xor of the data
        // Eleven data bytes followed by ten zero slots for the ten error-correction bytes, 21
        // entries in all.
        int[] codeword = {0x40, 0xD2, 0x75, 0x47, 0x76, 0x17, 0x32, 0x06, 0x27, 0x26, 0x96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        encoder.computeErrorCorrectionBytes(10, codeword);
        assertGeneratorRoots(qr, codeword, 10);
        // With zero leading data bytes the polynomial's top coefficients are zero, and the result
        // must still vanish at the roots.
        int[] leadingZeros = {0, 0, 9, 200, 33, 0, 0, 0, 0};
        encoder.computeErrorCorrectionBytes(4, leadingZeros); // generator already cached
        assertGeneratorRoots(qr, leadingZeros, 4);
        // The data {0, 0} is all zero, so all three parity bytes must come out zero. The 9s
        // already in those slots are overwritten, not combined.
        int[] zeros = {0, 0, 9, 9, 9};
        encoder.computeErrorCorrectionBytes(3, zeros);
        assertArrayEquals(new int[5], zeros);
        // A second field built with other arguments. Its roots start at whatever generator base it
        // reports.
        GaloisField base1 = new GaloisField(0x012D, 256, 1);
        int[] other = {142, 164, 186, 0, 0, 0, 0, 0};
        new MultiTypeHolder(base1).computeErrorCorrectionBytes(5, other);
        assertGeneratorRoots(base1, other, 5);
        // Asking for zero error-correction bytes is rejected.
        assertEquals("No error correction bytes",
                assertThrows(IllegalArgumentException.class, () -> encoder.computeErrorCorrectionBytes(0, new int[3])).getMessage());
        // A three-entry array with three error-correction bytes leaves no data bytes, which is
        // rejected.
        assertEquals("No data bytes provided",
                assertThrows(IllegalArgumentException.class, () -> encoder.computeErrorCorrectionBytes(3, new int[3])).getMessage());
    }

    @Test
    public void callOutcomesReachTheListener() {
        List<String> seen = new ArrayList<>();
        // The parser throws for any status other than 200, so a parse failure should reach onError
        // with the parser's message.
        MultiTypeHolder callback = new MultiTypeHolder(response -> {
            if (response.getCode() != 200) {
                throw new IllegalArgumentException("status " + response.getCode());
            }
            return new ParsedResponse(response.getBody());
        }, new ResponseListener() {
            public void onResult(RequestParser parser, ParsedResponse parsed) {
                seen.add("result " + parsed.getValue());
                // An Error raised in the listener is expected to propagate, while an exception
                // from it is printed to stderr.
                if ("vm".equals(parsed.getValue())) throw new StackOverflowError();
                if ("bad".equals(parsed.getValue())) throw new IllegalStateException("listener failed on result");
            }

            public void onError(RequestParser parser, Throwable t) {
                seen.add("error " + t.getMessage());
            }
        });
        HttpCall call = new HttpCall("https://example.test/");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stderr is captured so the printed listener failure can be checked, and the finally block
        // restores it even if a call throws.
        System.setErr(new PrintStream(printed, true));
        try {
            callback.onResponse(call, new HttpResponse(200, "ok"));
            callback.onResponse(call, new HttpResponse(500, ""));
            callback.onResponse(call, new HttpResponse(200, "bad"));
            callback.onFailure(call, new IOException("offline"));
        } finally {
            System.setErr(err);
        }
        // "result bad" is not followed by an error entry, so an exception thrown by the listener
        // is not turned into an onError call.
        assertEquals(asList("result ok", "error status 500", "result bad", "error offline"), seen);
        assertTrue(printed.toString().contains("listener failed on result"));
        assertThrows(StackOverflowError.class, () -> callback.onResponse(call, new HttpResponse(200, "vm")));
    }

    @Test
    public void matrixPrintsItsNineEntries() {
        ValueMatrix matrix = new ValueMatrix(new float[] {1, 0, 0, 0, 2, 0, 0, 0, 1.5f});
        // With 12 as the first argument, toString prints the nine entries in brackets followed by
        // the matrix's own toString. A null matrix gives empty brackets and "null".
        assertEquals("[ 1.0 0.0 0.0 0.0 2.0 0.0 0.0 0.0 1.5 ] ValueMatrix(3x3)", new MultiTypeHolder(12, matrix, null).toString());
        assertEquals("[ ] null", new MultiTypeHolder(12, null, null).toString());
    }

    /**
     * Adds a bottom mandatory gesture inset of 48, which the bottom-sheet test reads back as
     * gestureInsetBottom and adds to the peek height.
     */
    private static WindowInsetsCompat insets(int left, int top, int right, int bottom) {
        return WindowInsetsCompat.toWindowInsetsCompat(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(left, top, right, bottom))
                .setInsets(WindowInsets.Type.mandatorySystemGestures(), Insets.of(0, 0, 0, 48)).build());
    }

    /**
     * Each child records the insets it receives and answers with its own system window insets, so
     * the pager gets a different result from each child.
     */
    private View child(List<WindowInsets> received, int left, int top, int right, int bottom) {
        View view = new View(app);
        view.setOnApplyWindowInsetsListener((v, in) -> {
            received.add(in);
            return in.replaceSystemWindowInsets(left, top, right, bottom);
        });
        return view;
    }

    @Test
    public void pagerGivesEveryChildTheInsetsAndKeepsTheSmallestLeft() {
        ViewPager pager = new ViewPager(app);
        List<WindowInsets> received = new ArrayList<>();
        pager.addView(child(received, 0, 20, 30, 40));
        pager.addView(child(received, 10, 20, 5, 25));
        MultiTypeHolder listener = new MultiTypeHolder(pager);
        // As the pager's own listener, called while the platform dispatches the insets to it.
        pager.setOnApplyWindowInsetsListener((v, in) ->
                listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(in)).toWindowInsets());
        // The children answer (0,20,30,40) and (10,20,5,25). The pager's result, (0,20,5,25),
        // takes the smaller value on every side, and its left 0 comes from the first child.
        assertEquals(Insets.of(0, 20, 5, 25), pager.dispatchApplyWindowInsets(insets(10, 20, 30, 40).toWindowInsets()).getSystemWindowInsets());
        // Both children got the pager's insets (the platform then hands the result on to them too).
        for (WindowInsets in : received.subList(0, 2)) {
            assertEquals(Insets.of(10, 20, 30, 40), in.getSystemWindowInsets());
        }
        // Counts the calls so far, so the consumed dispatch can be shown to add none.
        int seen = received.size();
        assertTrue(pager.dispatchApplyWindowInsets(WindowInsets.CONSUMED).isConsumed());
        assertEquals(seen, received.size()); // consumed: no child visited
    }

    private View sheet(int layoutDirection) {
        View view = new View(app);
        // Fixed margin params let the margins be read back afterwards, and the padding of 50, 9,
        // 50, 50 is what the callback finds on the view.
        view.setLayoutParams(new MarginLayoutParams(100, 100));
        view.setPadding(50, 9, 50, 50);
        view.setLayoutDirection(layoutDirection);
        view.measure(0, 0); // resolves the layout direction
        return view;
    }

    @Test
    public void bottomSheetPaddingAndMarginsFollowTheBehaviour() {
        // Without this flag the application ignores RTL, and the RTL view would be laid out left
        // to right.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        behavior.paddingBottomSystemWindowInsets = behavior.paddingLeftSystemWindowInsets = true;
        behavior.paddingRightSystemWindowInsets = behavior.marginRightSystemWindowInsets = true;
        behavior.marginTopSystemWindowInsets = true;
        behavior.peekHeight = 100;
        // Padding to add insets to: 1 and 3 for the two sides, 2 and 4 for top and bottom.
        InitialPadding initial = new InitialPadding(1, 2, 3, 4);
        MultiTypeHolder listener = new MultiTypeHolder(27, new BottomSheetInsetsCallback(behavior, true), initial);
        View ltr = sheet(View.LAYOUT_DIRECTION_LTR);
        WindowInsetsCompat given = insets(5, 20, 17, 30);
        // The same instance comes back unconsumed, so the insets travel on unchanged.
        assertSame(given, listener.onApplyWindowInsets(ltr, given));
        assertFalse(given.isConsumed());
        // Left 1+5=6 and right 3+17=20, bottom 4+30=34, and top keeps the view's own 9 because top
        // padding is not enabled.
        assertEquals(asList(6, 9, 20, 34), asList(ltr.getPaddingLeft(), ltr.getPaddingTop(), ltr.getPaddingRight(), ltr.getPaddingBottom()));
        MarginLayoutParams margins = (MarginLayoutParams) ltr.getLayoutParams();
        // Only the top and right margins are enabled, hence left 0. The peek height 148 is the set
        // 100 plus the gesture inset 48.
        assertEquals(asList(0, 20, 17, 20, 30, 48, 148), asList(margins.leftMargin, margins.topMargin, margins.rightMargin,
                behavior.insetTop, behavior.insetBottom, behavior.gestureInsetBottom, behavior.effectivePeekHeight));
        // RTL swaps start and end; without bottom padding and gesture insets the bottom and peek height stay.
        BottomSheetBehavior<View> sides = new BottomSheetBehavior<>();
        sides.paddingLeftSystemWindowInsets = sides.paddingRightSystemWindowInsets = true;
        View rtl = sheet(View.LAYOUT_DIRECTION_RTL);
        new MultiTypeHolder(27, new BottomSheetInsetsCallback(sides, false), initial).onApplyWindowInsets(rtl, given);
        // In RTL the initial sides swap: left 3+5=8 and right 1+17=18. The bottom keeps the view's
        // 50, and with nothing enabled the top margin and peek height stay 0.
        assertEquals(asList(8, 18, 50, 0, 0), asList(rtl.getPaddingLeft(), rtl.getPaddingRight(), rtl.getPaddingBottom(),
                ((MarginLayoutParams) rtl.getLayoutParams()).topMargin, sides.effectivePeekHeight));
    }

    @Test
    public void serviceSectionsShowOnlyPresentData() {
        ServiceLabels labels = new ServiceLabels(new DetailLabels("Services", new SectionLabels("Categories", null), "By",
                "Purpose", new SectionLabels("Features", "What"), new SectionLabels("Vendors", "Who")), new DecisionLabels("Decision", "id"));
        // The blank service " " and the empty vendor "" are expected to be left out of the built
        // elements.
        ServiceDetails full = new ServiceDetails(asList("Analytics", " ", "Crashes"),
                new CategoryList(asList(new CategoryEntry("A", "first", true), new CategoryEntry("B", "second", false))),
                new ProcessingCompany("X", "Y"), "Measures use", asList("Sync"), asList("V1", ""));
        ServiceDetails sparse = new ServiceDetails(null, new CategoryList(Collections.emptyList()), new ProcessingCompany(null, "Y"),
                " ", Collections.emptyList(), asList(""));
        ServiceDetails none = new ServiceDetails(asList(""), null, new ProcessingCompany(" ", null), "", null, null);
        CategorySection categories = MultiTypeHolder.buildCategorySection(full, labels);
        CategoryItem last = categories.getItems().get(1);
        // Entry B, whose decision is false, comes first, and A, whose decision is true, second.
        // The section carries the decision label and id from the labels.
        assertEquals(asList("Categories", "B", "A", "first", true, "Decision", "id"), asList(categories.getName(),
                categories.getItems().get(0).getName(), last.getName(), last.getDescription(), last.getDecision(),
                categories.getDecision(), categories.getDecisionId()));
        DetailSection[] built = {MultiTypeHolder.buildServiceSection(full, labels), MultiTypeHolder.buildFeatureSection(full, labels),
                MultiTypeHolder.buildVendorSection(full, labels), MultiTypeHolder.buildPurposeSection(full, labels),
                MultiTypeHolder.buildProcessingSection(full, labels), MultiTypeHolder.buildProcessingSection(sparse, labels)};
        List<String> texts = new ArrayList<>();
        for (DetailSection section : built) {
            texts.add(section.getName() + "|" + section.getDescription() + "|" + section.getElements());
        }
        // Purpose has a description but no elements. Processing joins the company's two names with
        // a newline, and a null first name leaves just "Y".
        assertEquals(asList("Services|null|[Analytics, Crashes]", "Features|What|[Sync]", "Vendors|Who|[V1]", "Purpose|Measures use|null",
                "By|X\nY|null", "By|Y|null"), texts);
        // Blank and null company names give no processing section at all.
        assertNull(MultiTypeHolder.buildProcessingSection(none, labels));
        // Null or empty lists, blank strings and an empty category list all give null sections.
        for (ServiceDetails absent : asList(sparse, none)) {
            assertEquals(Collections.nCopies(5, null), asList(MultiTypeHolder.buildServiceSection(absent, labels),
                    MultiTypeHolder.buildCategorySection(absent, labels), MultiTypeHolder.buildPurposeSection(absent, labels),
                    MultiTypeHolder.buildFeatureSection(absent, labels), MultiTypeHolder.buildVendorSection(absent, labels)));
        }
    }

    @Test
    public void predefinedSectionLinkOpensTheUrl() {
        MultiTypeHolder holder = new MultiTypeHolder(app); // kind 1, holds the context
        DetailSection linked = holder.buildPredefinedSection(new ContentSection("Storage",
                new StorageInfoContent(new StorageLink("More", "https://example.test/storage"), "Kept 30 days")));
        assertEquals(asList("Storage", "Kept 30 days", "More"), asList(linked.getName(), linked.getDescription(), linked.getLink().primary));
        ((Function0<?>) linked.getLink().secondary).invoke();
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "https://example.test/storage"), asList(opened.getAction(), opened.getDataString()));
        // The intent is started from the application context, not an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Storage content without a link gives a section whose link is null.
        assertNull(holder.buildPredefinedSection(new ContentSection("Storage", new StorageInfoContent(null, "None"))).getLink());
    }
}
