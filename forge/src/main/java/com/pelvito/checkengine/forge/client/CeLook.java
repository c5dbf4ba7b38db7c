package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.crash.CrashHelp;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.ui.UiText;
import com.pelvito.checkengine.forge.BootCheck;
import com.pelvito.checkengine.ui.DashScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Brands the dashboard and supplies its help rows: copy for help, a link to the pack's support
 * page when the pack gives one, then the report link.
 */
public final class CeLook {

    private static final String ISSUES =
            "https://tracker.example/issues";

    private CeLook() {}

    public static void apply() {
        DashScreen.brand("Check Engine", CeLook::helpRows);
    }

    /**
     * Rows come in a fixed order: copy, the pack's support link, then the report link.
     */
    private static List<DashScreen.Btn> helpRows(DashScreen screen) {
        List<DashScreen.Btn> rows = new ArrayList<>();
        // No copy row where the screen hides it; the screen's own copy action wins when it has one.
        if (!screen.hidesCopy()) {
            Runnable own = screen.copyAction();
            rows.add(new DashScreen.Btn("Copy for help",
                    own != null ? own : () -> copy(screen), false));
        }
        // Pack info is read from the game folder each time the rows are built. A pack with no link
        // gets no row.
        PackInfo pack = PackInfo.load(FMLPaths.GAMEDIR.get());
        String link = pack.supportLink();
        if (link != null) {
            rows.add(new DashScreen.Btn(UiText.helpLinkLabel(pack.headlineName(), link),
                    () -> Util.m_137581_().m_137646_(link), false));
        }
        rows.add(new DashScreen.Btn("Report to Check Engine",
                () -> Util.m_137581_().m_137646_(ISSUES), false));
        return rows;
    }

    /** Puts the help text on the clipboard and shows the copied screen. */
    private static void copy(DashScreen screen) {
        // The screen's state, code and plain text go in with the boot check result and the output
        // folder.
        String text = CrashHelp.forScreen(screen.state(), screen.code(), screen.plainText(),
                BootCheck.ready(), Minecraft.m_91087_().m_91094_().m_92546_(),
                BootCheck.outputFolder());
        // The clipboard is filled before the copied screen opens, and that screen is handed the
        // same text.
        Minecraft.m_91087_().f_91068_.m_90911_(text);
        Minecraft.m_91087_().m_91152_(CrashDoctorScreen.copied(screen, text));
    }
}
