/*
 * Robolectric tests that load the SDK's resources the way a host app would, using the int
 * constants in R and the application context. They check three things. Every R field must resolve
 * back to its own type and name, and layouts, animations, themes and the provider XML must load.
 * Strings, colours and sizes must hold their expected values. Each test stands alone and shares
 * only the context and its Resources.
 */
package com.mintegral.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the resources, through R.java's fields, as a host app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Robolectric's application runs under the package the resources were built for, so
     * getResourceName returns names prefixed with com.mintegral.msdk.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyFieldResolvesToItsOwnTypeAndName() throws Exception {
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // R's nested fields are static int constants, so getInt takes a null instance.
                int id = field.getInt(null);
                // The field name is the assertion message, so a failure names the resource whose
                // id points at something else, for example anim/x resolving as attr/y.
                assertEquals(field.getName(), "com.mintegral.msdk:" + type.getSimpleName() + "/" + field.getName(),
                        res.getResourceName(id));
                count++;
            }
        }
        // Catches fields being added or lost; the number must change whenever a resource is added
        // to or removed from R.
        assertEquals(235, count);
    }

    @Test
    public void textsSayWhatTheirNamesSay() {
        assertEquals("Cancel", context.getString(R.string.mintegral_download_notify_cancel));
        assertEquals("Download failed", context.getString(R.string.mintegral_download_notify_download_failed));
        assertEquals("Downloading: ", context.getString(R.string.mintegral_download_notify_prefix_download));
        // The format argument 5 fills the string's placeholder, giving "Skip 5s".
        assertEquals("Skip 5s", context.getString(R.string.mintegral_splash_count_time_can_skip_s, 5));
    }

    @Test
    public void coloursAndSizesResolve() {
        assertEquals(0xFF000000, res.getColor(R.color.mintegral_reward_black, null));
        assertEquals(0xFFFFFFFF, res.getColor(R.color.mintegral_reward_white, null));
        // Colours compare as ARGB ints; 0x99 is the alpha byte over black.
        assertEquals(0x99000000, res.getColor(R.color.mintegral_reward_six_black_transparent, null));
        // The button height scales with density and the title size with scaledDensity, so at
        // density 1.0 the height is 40 px.
        float density = res.getDisplayMetrics().density, scaled = res.getDisplayMetrics().scaledDensity;
        assertEquals(40 * density, res.getDimension(R.dimen.mintegral_video_common_alertview_button_height), 0.01);
        assertEquals(18 * scaled, res.getDimension(R.dimen.mintegral_video_common_alertview_title_size), 0.01);
    }

    @Test
    public void imagesAreBlankPlaceholders() {
        for (int id : new int[] {R.drawable.mintegral_cm_backward, R.drawable.mintegral_video_common_half_star}) {
            BitmapDrawable image = (BitmapDrawable) context.getDrawable(id);
            // A 1-pixel bitmap whose only pixel reads 0 is fully transparent.
            assertEquals(1, image.getBitmap().getWidth());
            assertEquals(0, image.getBitmap().getPixel(0, 0));
        }
    }

    @Test
    public void everyScreenInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Field field : R.layout.class.getFields()) {
            // With a null parent, inflate returns the layout's root view, so every layout's root
            // must be a ViewGroup. getFields sees only the public fields.
            assertTrue(field.getName(), inflater.inflate(field.getInt(null), null) instanceof ViewGroup);
        }
    }

    @Test
    public void viewIdsAreFoundByTheirNames() {
        // Looking a resource up by name must give back the same int the constant holds.
        assertEquals(R.id.textView, res.getIdentifier("textView", "id", context.getPackageName()));
        assertEquals(R.id.mintegral_video_common_alertview_confirm_button,
                res.getIdentifier("mintegral_video_common_alertview_confirm_button", "id", context.getPackageName()));
    }

    @Test
    public void rewardAnimationsOpenAndStayForTheSameTime() {
        Animation open = AnimationUtils.loadAnimation(context, R.anim.mintegral_reward_activity_open);
        Animation stay = AnimationUtils.loadAnimation(context, R.anim.mintegral_reward_activity_stay);
        assertTrue(open instanceof TranslateAnimation && stay instanceof TranslateAnimation);
        assertTrue(open.getDuration() > 0);
        assertEquals(open.getDuration(), stay.getDuration());
    }

    @Test
    public void themesApply() {
        int[] attrs = {android.R.attr.windowNoTitle, android.R.attr.windowFullscreen, android.R.attr.windowIsTranslucent};
        TypedArray reward = new ContextThemeWrapper(context, R.style.mintegral_reward_theme).obtainStyledAttributes(attrs);
        // Indexes follow the order of attrs: 0 is windowNoTitle, 1 is windowFullscreen and 2 is
        // windowIsTranslucent. The reward theme must be opaque.
        assertTrue(reward.getBoolean(0, false) && reward.getBoolean(1, false) && !reward.getBoolean(2, false));
        TypedArray transparent = new ContextThemeWrapper(context, R.style.mintegral_transparent_theme).obtainStyledAttributes(attrs);
        // Only the title and translucency flags are checked here; fullscreen is left open.
        assertTrue(transparent.getBoolean(0, false) && transparent.getBoolean(2, false));
    }

    @Test
    public void providerPathsShareExternalFiles() throws Exception {
        XmlResourceParser xml = res.getXml(R.xml.mtg_provider_paths);
        // Moves past START_DOCUMENT; each nextTag then skips whitespace to the next element.
        xml.next(); // the document's start
        xml.nextTag();
        assertEquals("paths", xml.getName());
        xml.nextTag();
        assertEquals("external-files-path", xml.getName());
        // A path of "." shares the whole external-files directory.
        assertEquals(".", xml.getAttributeValue(null, "path"));
    }
}
