package com.zalnolin.fmslib.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FMSTelemetryTest {

    @Test
    public void entryIsKeptInItsTableWithDetailsAndReadBack() throws Exception {
        FMSTelemetry.addEntry("executed search", "component-1", "term", "aspirin");

        Application app = RuntimeEnvironment.getApplication();
        String path = new File(new File(app.getFilesDir(), "db"), "FMSTelemetry.db").getPath();
        DBTelemetrySession session = new DBTelemetryMaster(
                new DBTelemetryMaster.DevOpenHelper(app, path, null).getWritableDatabase()).newSession();
        List<FMSTelemetryEntry> entries = session.getFmsEntryFactory().loadAllWithDetails();
        for (int wait = 0; wait < 100 && (entries.isEmpty() || entries.get(0).getDetails().isEmpty()); wait++) {
            Thread.sleep(50);
            entries = session.getFmsEntryFactory().loadAllWithDetails();
        }

        assertEquals(1, entries.size());
        FMSTelemetryEntry entry = entries.get(0);
        assertEquals("executed search", entry.getItem());
        assertEquals("component-1", entry.getComponent());
        assertEquals(1, entry.getDetails().size());
        assertEquals("aspirin", entry.getDetails().get(0).getValue());
        assertEquals("executed search", session.getFmsItemFactory().loadItemByName("executed search").getName());
        JSONObject json = entry.dictionaryForJSON();
        assertEquals(entry.getIdentifier(), json.getString("identifier"));
        assertTrue(json.toString().contains("aspirin"));

        session.getFmsEntryFactory().delete(entries);
        assertTrue(session.getFmsEntryFactory().loadAllWithDetails().isEmpty());
        assertTrue(session.getFmsDetailsFactory().loadDetailsByIndetefy(entry.getIdentifier()).isEmpty());
    }
}
