/*
 * Checks BrandingHelper under Robolectric by giving it branding responses built from JSON,
 * applying them, and comparing the colours, strings, logo names and info page it resolves against
 * the app's own resources. Most tests run in the same order: setBranding with a parsed response,
 * then applyBranding(context), and only then the resolve calls. BrandingHelper keeps this state in
 * static members that every test shares, so tearDown clears it after each one. A few tests set
 * overrides or fields on BrandingHelper directly instead of going through a response.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.cisco.webexcalling.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BrandingHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gson's default parsing accepts the unquoted names and single-quoted strings that the
     * fixtures below use, which keeps them short.
     */
    private static DynamicBrandingResponse response(String json) {
        return new Gson().fromJson(json, DynamicBrandingResponse.class);
    }

    @After
    public void tearDown() {
        // Each call puts back an empty value for static state a test may have filled. Without
        // this, a later test would still resolve the earlier test's colours, texts or cache
        // directory.
        BrandingHelper.reset();
        BrandingHelper.setTextOverrides(new java.util.HashMap<>());
        BrandingHelper.setBranding(null);
        BrandingHelper.cacheDir = null;
    }

    @Test
    public void appliedBrandingOverridesColorsAndTexts() {
        // The fixture covers each parse case: a six-digit hex, an eight-digit hex with alpha, a
        // name no colour resource has, white, and #12345G, whose G is not a hex digit. The French
        // text is empty, and the flag at the end is expected to be written to preferences, as the
        // last assertion shows.
        BrandingHelper.setBranding(response("{branding:{colors:["
                + "{name:'PrimaryButton',hex:'#336699'},{name:'PrimaryBackground',hex:'#80112233'},"
                + "{name:'NoSuchColor',hex:'#123456'},{name:'SecondaryText',hex:'#FFFFFF'},{name:'AccentText',hex:'#12345G'}],"
                + "text:[{name:'BroadWorks Anywhere',language:'en',string:'Reach'},"
                + "{name:'BroadWorks Anywhere',language:'fr',string:''}],"
                + "usernameAndPasswordPasteEditActionEnabled:false}}"));
        BrandingHelper.applyBranding(context);

        // A six-digit hex gets an opaque alpha byte, so #336699 resolves to 0xFF336699.
        assertEquals(0xFF336699, BrandingHelper.resolveColor(context, R.color.PrimaryButton));
        // An eight-digit hex keeps its leading byte as alpha, so #80112233 stays 0x80112233, which
        // is about half opaque (128 of 255).
        assertEquals(0x80112233, BrandingHelper.resolveColor(context, R.color.PrimaryBackground));
        // derived from PrimaryButton and PrimaryBackground when the branding names no own value
        assertEquals(0xFF336699, BrandingHelper.resolveColor(context, R.color.MenuIcon));
        assertEquals(0x80112233, BrandingHelper.resolveColor(context, R.color.ChatPrimaryText));
        // white is kept; an unparsable hex is skipped and the color derives from PrimaryButton
        assertEquals(0xFFFFFFFF, BrandingHelper.resolveColor(context, R.color.SecondaryText));
        assertEquals(0xFF336699, BrandingHelper.resolveColor(context, R.color.AccentText));
        // The test runs in English by default, so the en entry "Reach" replaces the resource text.
        assertEquals("Reach", BrandingHelper.resolveString(context, R.string.broadworks_anywhere));
        // No branding entry maps to app_name, so the resource string comes back unchanged.
        assertEquals(context.getString(R.string.app_name), BrandingHelper.resolveString(context, R.string.app_name));
        // The preference default is true, so reading false shows that applyBranding stored the
        // false flag under secureInputText.
        assertEquals(false, PreferenceUtils.getBoolean("secureInputText", true));
    }

    @Test
    @Config(qualifiers = "fr")
    public void textOverrideFallsBackToEnglishWhenLanguageIsEmpty() {
        // Under the fr qualifier the French entry matches the locale, but its string is empty.
        BrandingHelper.setBranding(response("{branding:{text:["
                + "{name:'BroadWorks Anywhere',language:'en',string:'Reach'},"
                + "{name:'BroadWorks Anywhere',language:'fr',string:''}]}}"));
        BrandingHelper.applyBranding(context);

        // resolveString passes over the empty French text and uses the English one.
        assertEquals("Reach", BrandingHelper.resolveString(context, R.string.broadworks_anywhere));
        // getTextOverride is keyed by the branding name and returns the French entry as stored,
        // empty string included, with no English fallback.
        assertEquals("", BrandingHelper.getTextOverride(context, "BroadWorks Anywhere"));
        // A name with no entry gives null, not an empty string.
        assertNull(BrandingHelper.getTextOverride(context, "Unknown"));
    }

    @Test
    public void darkModeHonoursOnlyThePrimaryButtonOverride() {
        BrandingHelper.setBranding(response("{branding:{colors:["
                + "{name:'PrimaryButton',hex:'#336699'},{name:'SecondaryText',hex:'#102030'}]}}"));
        BrandingHelper.applyBranding(context);
        // Dark mode is switched on only after applyBranding, so the assertions below show that
        // resolveColor and logoFileName read the preference each time they are called.
        PreferenceUtils.putBoolean("key_dark_mode", true);

        // Even in dark mode, AccentText still derives from the PrimaryButton override.
        assertEquals(0xFF336699, BrandingHelper.resolveColor(context, R.color.AccentText));
        // The SecondaryText override #102030 is ignored in dark mode, and the resource colour
        // comes back instead.
        assertEquals(ContextCompat.getColor(context, R.color.SecondaryText),
                BrandingHelper.resolveColor(context, R.color.SecondaryText));
        // In dark mode the logo name gets the darkmode- prefix.
        assertEquals("darkmode-logo-top", BrandingHelper.logoFileName(R.drawable.logo_top));
    }

    @Test
    public void parsesHexColors() {
        // Six digits get alpha 0xFF, eight digits are read as ARGB (alpha 0x11 in the next case),
        // and empty or null input gives -1.
        assertEquals(0xFF336699, BrandingHelper.parseHexColor("#336699"));
        assertEquals(0x11223344, BrandingHelper.parseHexColor("#11223344"));
        assertEquals(-1, BrandingHelper.parseHexColor(""));
        assertEquals(-1, BrandingHelper.parseHexColor(null));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void logoNameAndDensityBucket() {
        // The logo_top drawable maps to the cached file name logo-top, while a drawable with no
        // logo mapping gives null.
        assertEquals("logo-top", BrandingHelper.logoFileName(R.drawable.logo_top));
        assertNull(BrandingHelper.logoFileName(R.drawable.cursor_searchdrawable));
        // The xhdpi qualifier puts the context's density in the xhdpi bucket.
        assertEquals("xhdpi", BrandingHelper.getDensityBucket(context));
    }

    @Test
    public void infoPageShowsTheCachedLogo() throws Exception {
        WebView webView = new WebView(context);
        // With no logo in the cache, the page is expected to carry a plain img tag and no script.
        BrandingHelper.loadInfoPage(webView, context);
        String plain = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(plain.contains("<img"));
        assertTrue(!plain.contains("<script>"));

        // The cached logo lives under the app cache path in BrandingHelper.imagesDir, with the
        // name logoFileName gives it. An empty file is enough for the branded page.
        File dir = new File(AppUtils.getCacheDirPath(), BrandingHelper.imagesDir);
        dir.mkdirs();
        File logo = new File(dir, "logo-top");
        new FileOutputStream(logo).close();
        BrandingHelper.brand = "http://127.0.0.1:1/brand/";
        BrandingHelper.loadInfoPage(webView, context);
        String branded = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(branded.endsWith("src = 'file://" + logo.getAbsolutePath() + "';</script>"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // clearCachedLogos is expected to delete the logo file written above.
        BrandingHelper.clearCachedLogos(context);
        assertTrue(!logo.exists());
    }

    @Test
    public void tintsAButtonByState() {
        // Map.of gives an immutable map, so it is copied into a HashMap. The key is a colour
        // resource id and the value an ARGB int, set without any branding response.
        BrandingHelper.setColorOverrides(new java.util.HashMap<>(java.util.Map.of(R.color.PrimaryButton, 0xFF336699)));
        Button button = new Button(context);

        BrandingHelper.applyTextColorStates(context, button);
        ColorStateList colors = button.getTextColors();
        // The selected state takes the PrimaryButton override, while the default colour stays the
        // SecondaryText resource.
        assertEquals(0xFF336699, colors.getColorForState(new int[]{android.R.attr.state_selected}, 0));
        assertEquals(ContextCompat.getColor(context, R.color.SecondaryText), colors.getDefaultColor());

        BrandingHelper.styleLoginButton(context, button);
        // A negative attribute in a state set means that state is off, so this reads the disabled
        // colour; its alpha of 102 is 255 × 0.4.
        int disabled = button.getTextColors().getColorForState(new int[]{-android.R.attr.state_enabled}, 0);
        assertEquals(102, android.graphics.Color.alpha(disabled)); // 40 % opacity
    }
}
