package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.PropertiesFile;
import com.pelvito.checkengine.core.json.Json;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.PackInfo;
import com.pelvito.checkengine.core.scan.RamAdvisor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Checks whether this setup can hold the modpack: too little memory, or a running Java far
 * newer than the pack expects. One warning at a time, memory first; a warning the owner
 * chose to ignore is skipped.
 */
public final class SetupCheck {

    /**
     * What was found and what to do about it, in the words the owner will read. {@code shortfallMb}: for
     * memory, the need less the game's memory; null for Java.
     */
    public record Warning( String key, String code, String codeLabel, String headline, String panel,
            String problem, String detail, String fix, String fixNote, boolean quitFirst, Long shortfallMb ) {
        /** The whole warning as words, for a page or a log: headline, then the code label and the rest. */
        public String toText() {
            return headline + ": " + codeLabel + ". " + problem + " " + detail + " Fix: " + fix
                    + ( fixNote == null ? "" : " " + fixNote );
        }

        /** The warning as the boot scan lists it, for players who never see the window. */
        public Finding finding() {
            return new Finding( Finding.Severity.WARNING, code, panel, problem + " " + detail,
                    fixNote == null ? fix : fix + "\n" + fixNote, List.of() ).shortBy( shortfallMb );
        }
    }

    private SetupCheck() {
    }

    /**
     * The warning to show, or {@code null}.
     *
     * @param expectedJava the Java the modpack expects; 0 when unknown
     */
    public static Warning first( Path gameDir, Path checkEngineFolder, int expectedJava ) {
        // maxMemory is in bytes; dividing by 1048576 gives MB, so 4294967296 becomes 4096.
        Warning w = memory( gameDir, Runtime.getRuntime().maxMemory() / 1048576 );
        // An ignored memory warning falls through to the Java check, not to null.
        if ( w != null && !ignored( checkEngineFolder, w.key() ) ) return w;
        w = java( Runtime.version().feature(), expectedJava, gameDir );
        if ( w != null && !ignored( checkEngineFolder, w.key() ) ) return w;
        return null;
    }

    /** The memory warning for a heap of {@code maxHeapMb}, if it is too small for this setup. */
    static Warning memory( Path gameDir, long maxHeapMb ) {
        RamAdvisor.Facts facts = RamAdvisor.facts( gameDir, gameDir.resolve( "mods" ) );
        PackInfo info = PackInfo.load( gameDir );
        // The pack's own recommendation, else the one CurseForge wrote down.
        long authors = info.recommendedMb() > 0 ? info.recommendedMb()
                : curseForgeRecommendedMb( gameDir );
        // The measured need counts only when a load was actually measured.
        long measuredNeed = facts.measuredMb() > 0 ? RamAdvisor.recommendedMb( facts ) : 0;
        boolean measuredHigher = authors > 0 && measuredNeed > authors;
        // With an author figure, the need is the larger of it and the measured need: 6144 and 8192
        // give 8192. Without one, the estimate alone is used.
        long need = authors > 0 ? Math.max( authors, measuredNeed ) : RamAdvisor.recommendedMb( facts );
        // A measured load wants 2 GB of room above it.
        boolean noRoom = facts.measuredMb() > 0 && maxHeapMb < facts.measuredMb() + 2048;
        // No warning without a known heap. For a need of 8192: a 5120 heap reaches 60% (4915) and
        // stays quiet, while a 4096 heap is below that and 4096 short, so it warns.
        if ( maxHeapMb <= 0 ) return null;
        // With room, stay quiet at 60% of the need or when short of it by under 1.5 GB.
        if ( !noRoom && ( maxHeapMb >= need * 60 / 100 || need - maxHeapMb < 1536 ) ) return null;

        // Never suggest more than the machine can spare after 3 GB for the system.
        long pc = facts.systemMb();
        // Rounded down to whole GB after 3 GB for the system, and never below the current heap:
        // 16000 MB gives 12288. Unknown system memory sets no cap.
        long spare = pc > 0 ? Math.max( maxHeapMb, ( pc - 3072 ) / 1024 * 1024 ) : Long.MAX_VALUE;
        long floor = Math.max( need * 60 / 100, facts.measuredMb() > 0 ? facts.measuredMb() + 2048 : 0 );
        // The floor is rounded up to whole GB, then capped. For a need of 8192, the floor of 4915
        // becomes 5120.
        long least = Math.min( ( floor + 1023 ) / 1024 * 1024, spare );

        PackInfo pack = PackInfo.load( gameDir );
        String name = pack.name() != null ? pack.name() : t( "the_modpack" );
        String headName = pack.headlineName();

        // A smaller first step is offered only when it is below the need, above the current heap,
        // and prints differently from it. Otherwise the full need is asked for.
        String fix = least < need && !gb( least ).equals( gb( maxHeapMb ) ) && least > maxHeapMb
                ? t( "memory.fix.more", gb( least ), gb( need ) )
                : t( "memory.fix", gb( need ) );
        // 16000 MB prints as 16.
        long pcGb = Math.round( pc / 1024.0 );
        String pcNote = pc <= 0 ? ""
                : spare >= need ? "\n" + t( "memory.pc_fine", pcGb, gb( need ) )
                : "\n" + t( "memory.pc_short", pcGb, gb( spare ) );
        String note = launcherSteps( gameDir, "memory", null ) + pcNote;

        // Only the memory warning sets quitFirst.
        return new Warning( "ignore_memory", "CE-08",
                t( "memory.sub", gb( maxHeapMb ), gb( need ) ),
                headName != null
                        ? t( "memory.title.named", headName )
                        : t( "memory.title" ),
                t( "memory.panel" ),
                measuredHigher
                        ? t( "memory.problem.both", name, gb( authors ), gb( measuredNeed ) )
                : authors > 0 ? t( "memory.problem.recommends", name, gb( authors ) )
                        : facts.measuredMb() > 0 ? t( "memory.problem.measured" )
                        : t( "memory.problem.estimate", facts.modCount() ),
                t( "memory.detail", facts.modCount(), gb( maxHeapMb ) ),
                fix, note, true, need - maxHeapMb );
    }

    /** The translated text for {@code key}. */
    private static String t( String key, Object... args ) {
        return LaunchIntercept.t( key, args );
    }

    /**
     * The version warning, when the pack names a Java and the running one is at least five
     * versions newer.
     */
    static Warning java( int running, int expected, Path gameDir ) {
        // Five versions or more: an expected 17 warns from a running 22 on. An unknown expected
        // version never warns.
        if ( expected <= 0 || running < expected + 5 ) return null;
        return new Warning( "ignore_java", "CE-07", t( "label.CE-07" ),
                t( "java.title", running ), t( "java.panel" ),
                t( "java.problem", expected, running ),
                t( "java.detail" ),
                t( "java.fix", launcherSteps( gameDir, "java", "Java " + expected ) ), null, false, null );
    }

    /**
     * Where the memory or Java setting is, worded for the launcher detected from the game
     * folder: CurseForge, Prism, or any other.
     */
    private static String launcherSteps( Path gameDir, String what, String value ) {
        boolean memory = what.equals( "memory" );
        // A given value is appended as the last step, after " > ".
        String to = value == null ? "." : " > " + value + ".";
        // CurseForge keeps its instance file inside the game folder; Prism keeps instance.cfg one
        // level up.
        if ( Files.isRegularFile( gameDir.resolve( "minecraftinstance.json" ) ) )
            return t( memory ? "steps.curseforge.memory" : "steps.curseforge.java" ) + to;
        Path parent = gameDir.toAbsolutePath().getParent();
        if ( parent != null && Files.isRegularFile( parent.resolve( "instance.cfg" ) ) )
            return t( memory ? "steps.prism.memory" : "steps.prism.java" ) + to;
        return value == null
                ? ( memory ? t( "steps.other.memory" ) : t( "steps.other.java" ) )
                : ( memory
                        ? t( "steps.other.memory_to", value )
                        : t( "steps.other.java_to", value ) );
    }

    /** CurseForge's recommended memory in MB, from {@code minecraftinstance.json}, else
     * {@code manifest.json}. Best-effort; 0 when neither says. */
    static long curseForgeRecommendedMb( Path gameDir ) {
        long mb = 0;
        Map<String, Object> instance = json( gameDir.resolve( "minecraftinstance.json" ) );
        if ( instance != null ) {
            // The nested manifest entry comes first, then a top-level recommendedRam.
            mb = number( at( instance, "manifest", "minecraft", "recommendedRam" ) );
            if ( mb <= 0 ) mb = number( instance.get( "recommendedRam" ) );
        }
        if ( mb <= 0 ) {
            Map<String, Object> manifest = json( gameDir.resolve( "manifest.json" ) );
            if ( manifest != null )
                mb = number( at( manifest, "minecraft", "recommendedRam" ) );
        }
        // A negative figure in either file comes out as 0.
        return Math.max( 0L, mb );
    }

    private static Map<String, Object> json( Path file ) {
        if ( !Files.isRegularFile( file ) ) return null;
        try {
            return Json.parseObject( Files.readString( file, StandardCharsets.UTF_8 ) );
        } catch ( IOException | RuntimeException e ) {
            return null;
        }
    }

    private static Object at( Map<String, Object> o, String... keys ) {
        Object v = o;
        for ( String k : keys ) {
            // A non-object anywhere on the path gives null, which number() turns into 0.
            if ( !( v instanceof Map<?, ?> m ) ) return null;
            v = m.get( k );
        }
        return v;
    }

    private static long number( Object v ) {
        // Strings and other non-numbers count as 0.
        return v instanceof Number n ? n.longValue() : 0;
    }

    /** "8 GB", or "7.5 GB" when not a whole number — never "2.0 GB". */
    static String gb( long mb ) {
        double g = mb / 1024.0;
        // Within 0.05 GB of whole, it prints whole: 2048 gives "2 GB", 8150 gives "8 GB", 7680
        // gives "7.5 GB".
        return ( Math.abs( g - Math.round( g ) ) < 0.05 ? String.valueOf( Math.round( g ) )
                : String.format( Locale.ROOT, "%.1f", g ) ) + " GB";
    }

    // ---- The owner's answers, kept in settings.properties. ----

    static boolean ignored( Path checkEngineFolder, String key ) {
        // Case and surrounding spaces are ignored; a missing key means not ignored.
        return "true".equalsIgnoreCase( settings( checkEngineFolder ).getProperty( key, "false" ).strip() );
    }

    /** "I already know. Don't ask." */
    public static void ignore( Path checkEngineFolder, String key ) {
        try {
            save( checkEngineFolder, key, "true" );
        } catch ( IOException ignored ) {
            /* not saved; the warning shows again next time */ }
    }

    static void save( Path checkEngineFolder, String key, String value ) throws IOException {
        // Every existing key is read first and the whole file rewritten, so other settings
        // survive.
        Properties p = settings( checkEngineFolder );
        p.setProperty( key, value );
        // The folder may not exist yet on the first save.
        Files.createDirectories( checkEngineFolder );
        try ( Writer out = Files.newBufferedWriter(
                checkEngineFolder.resolve( "settings.properties" ), StandardCharsets.UTF_8 ) ) {
            PropertiesFile.store( p, out, "Check Engine settings. launch_popup: show a window before the loading screen when the modpack won't start (true/false). ignore_memory / ignore_java: don't warn about those." );
        }
    }

    static Properties settings( Path checkEngineFolder ) {
        Properties p = new Properties();
        Path file = checkEngineFolder.resolve( "settings.properties" );
        if ( !Files.isRegularFile( file ) ) return p;
        try ( Reader in = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) ) {
            p.load( in );
        } catch ( IOException | IllegalArgumentException ignored ) {
            /* keep whatever was read */ }
        return p;
    }

    static List<String> lines( Warning w ) {
        return List.of( w.headline(), w.problem(), w.detail(), w.fix() );
    }
}
