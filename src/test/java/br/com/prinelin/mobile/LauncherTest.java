package br.com.prinelin.mobile;

import static br.com.prinelin.mobile.Harness.await;
import static br.com.prinelin.mobile.Harness.click;
import static br.com.prinelin.mobile.Harness.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ContentServer;
import stubs.Publish;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    /**
     * setup() drives the activity through create, start and resume, so its check is already
     * running when launch returns and the tests await its outcome.
     */
    LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void startShowsTheCheckAndTheSocialIconsOpenTheirLinks() throws Exception {
        Publish.latest(Harness.release("start", 3000));
        LauncherActivity launcher = launch();
        assertTrue(screen(launcher).contains("PREPARANDO SUA AVENTURA"));
        await(() -> screen(launcher).contains("Uma nova aventura espera"));
        ArrayList<View> site = new ArrayList<>();
        // The social icons carry their label as a content description, so a plain text search
        // would not find "Site".
        launcher.getWindow().getDecorView().findViewsWithText(site, "Site", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        site.get(0).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://game-portal.example/"), opened.getData());
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an Intent
        // that no activity resolves, so the second click takes the launcher's failure path and
        // shows its toast.
        shadowOf(launcher.getApplication()).checkActivities(true);
        site.get(0).performClick();
        assertEquals("Não foi possível abrir o link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOlderAppIsSentToTheSite() throws Exception {
        // min_app_version 2 makes the plan demand a newer app, so the launcher is expected to show
        // the update screen instead of the download offer.
        Publish.latest(Harness.release("newer-app", 3000).put("min_app_version", 2));
        LauncherActivity launcher = launch();
        await(() -> screen(launcher).contains("Atualize o aplicativo"));
        click(launcher, "Abrir site");
        assertEquals(Uri.parse("https://game-portal.example/downloads"),
                shadowOf(launcher).getNextStartedActivity().getData());
    }

    @Test
    public void currentContentStartsTheGame() throws Exception {
        Harness.installed("installed");
        LauncherActivity started = launch();
        // With content already installed, the launcher is expected to finish itself and hand off
        // to GameActivity, so isFinishing is the condition awaited.
        await(() -> started.isFinishing());
        assertEquals(LauncherActivity.GameActivity.class.getName(),
                shadowOf(started).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewReleaseIsOfferedWithItsSizes() throws Exception {
        JSONObject plan = Publish.latest(Harness.release("new", 900_000));
        LauncherActivity launcher = launch();
        await(() -> screen(launcher).contains("Uma nova aventura espera"));
        // The download line is derived through UpdateManager.size from the plan's bytes rather
        // than written out, while the 900,000 unpacked bytes are expected as 0.9 MB.
        assertTrue(screen(launcher).contains("Download: " + UpdateManager.size(plan.getLong("bytes"))
                + "\nApós instalar: 0.9 MB\n"));
        assertTrue(screen(launcher).contains("Baixar e preparar"));
    }

    @Test
    public void anUnreachableOrInvalidPlanOffersToTryAgain() throws Exception {
        // Without latest.json, ContentServer.serve answers 404, which the launcher must show as a
        // connection failure.
        new File(ContentServer.ROOT, "mobile/content/latest.json").delete();
        LauncherActivity launcher = launch();
        await(() -> screen(launcher).contains("Não foi possível conectar"));
        // A plan whose url is plain http is expected to be refused the same way as a missing plan.
        Publish.latest(Harness.release("plain-http", 3000).put("url", "http://content-host.example/mobile/content/releases/plain-http.zip"));
        click(launcher, "Tentar novamente");
        await(() -> screen(launcher).contains("Não foi possível conectar"));
        // Each press of Tentar novamente reruns the check, and only this valid https plan leads to
        // the offer.
        Publish.latest(Harness.release("fixed", 3000));
        click(launcher, "Tentar novamente");
        await(() -> screen(launcher).contains("Uma nova aventura espera"));
    }
}
