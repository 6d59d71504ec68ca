package com.zalnolin.mobl.netUpdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService.ServiceEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.zalnorix.dynamed.AppRun;

/**
 * NetUpdateService as a device runs it: created once, bound by the screens that bind it, and
 * handed the commands the app sends it; and the components the update server's stand-in offers.
 */
final class NetUpdateHost {
    /** The ids of the placeholder components the tests offer as Notice and Formulary. */
    static final String NOTICE = "6E0C3C1B-2A57-4C52-9D7E-0B1E5A3F4C11";
    static final String FORMULARY = "0F6B2D1E-93C4-4E0A-8B7D-5A2C1E4F6D21";

    private NetUpdateHost() {
    }

    /** Creates the service, lets the app bind it and gives the files folder room for installs. */
    static NetUpdateService start() {
        Application app = RuntimeEnvironment.getApplication();
        NetUpdateService service = Robolectric.setupService(NetUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetUpdateService.class),
                service.onBind(null));
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        return service;
    }

    /** Waits for the app to send the service this command, and runs it; commands sent before it are dropped. */
    static void deliver(NetUpdateService service, ServiceEvent event) {
        service.onStartCommand(sent(event), 0, 1);
    }

    /** Waits for the app to send the service this command; commands sent before it are dropped. */
    static Intent sent(ServiceEvent event) {
        return AppRun.await(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (event.equals(next.getSerializableExtra(NetUpdateService.KEY_EVENT))) {
                    return next;
                }
            }
            return null;
        });
    }

    /**
     * Hands the service every command the app sends it, in turn, as a device does, until the
     * supplier gives a value (not null, not false); gives that value.
     */
    static <T> T runUntil(NetUpdateService service, Supplier<T> done) {
        int[] startId = {1};
        return AppRun.await(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(NetUpdateService.class.getName())) {
                    service.onStartCommand(next, 0, startId[0]++);
                }
            }
            return done.get();
        });
    }

    /** Puts a placeholder component, name.component with this id, into the server's folder. */
    static File offer(File packages, String name, String id) throws IOException {
        File component = new File(packages, name + ".component");
        component.mkdirs();
        Files.write(new File(component, "Info.plist").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plist version=\"1.0\"><dict><key>PDAV-UniqueID</key><string>" + id + "</string>"
                + "<key>PDAV-ComponentType</key><integer>6</integer>"
                + "<key>PDAV-ComponentName</key><string>" + name + "</string></dict></plist>")
                .getBytes(StandardCharsets.UTF_8));
        return component;
    }
}
