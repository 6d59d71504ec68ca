package com.zalnolin.fmslib.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnorix.dynamed.AppRun;

import stubs.services.ServicesStandInServer;

/**
 * Entries are kept in the app's telemetry database; once more than ten are kept, all of them go to
 * the services host in one batch, and are removed when the host has taken it.
 */
@RunWith(RobolectricTestRunner.class)
public class FMSTelemetryTest {

    @After
    public void stopServer() {
        ServicesStandInServer.stop();
    }

    private DBTelemetrySession session;

    private long stored() {
        if (session == null) {
            Application app = RuntimeEnvironment.getApplication();
            String path = new File(new File(app.getFilesDir(), "db"), "FMSTelemetry.db").getPath();
            session = new DBTelemetryMaster(new DBTelemetryMaster.DevOpenHelper(app, path, null).getWritableDatabase()).newSession();
        }
        return session.getFmsEntryFactory().count();
    }

    @Test
    public void pastTenEntriesAllAreSentInOneBatchAndRemovedOnlyWhenTheServerTookThem() throws Exception {
        // The host does not answer yet: the sends of the 11th entry are refused, and all stay.
        for (int i = 1; i <= 11; i++) {
            FMSTelemetry.addEntry("executed search", "component-1", "term", "query " + i);
        }
        AppRun.await(() -> stored() == 11);
        AppRun.settle(1000);
        assertEquals(11L, stored());

        ServicesStandInServer.start();
        FMSTelemetry.addEntry("executed search", "component-1", "term", "query 12");

        AppRun.await(() -> stored() == 0);
        assertEquals(1, ServicesStandInServer.telemetryBatches().size());
        JSONObject batch = ServicesStandInServer.telemetryBatches().get(0);
        assertEquals("dynamed", batch.getString("appIdentifier"));
        JSONArray entries = batch.getJSONArray("telemetryEntries");
        assertEquals(12, entries.length());
        String sent = entries.toString();
        for (int i = 1; i <= 12; i++) {
            assertTrue("query " + i + " was not sent", sent.contains("{\"term\":\"query " + i + "\"}"));
        }
        assertEquals("executed search", entries.getJSONObject(0).getString("item"));
        assertEquals("component-1", entries.getJSONObject(0).getString("component"));
    }
}
