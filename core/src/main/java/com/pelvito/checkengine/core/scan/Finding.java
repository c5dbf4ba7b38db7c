package com.pelvito.checkengine.core.scan;

import java.util.List;
import java.util.Objects;

/**
 * One thing the scan or the crash reading found. Immutable: the withers return changed copies,
 * and the title it was first made with stays as {@link #oldTitle()}.
 */
public final class Finding {

    public enum Severity { ERROR, WARNING, INFO }

    private final Severity severity;
    private final String code;
    private final String title;
    private final String detail;
    private final String fix;
    private final List<String> files;
    private final String subject;
    private final String kind;
    private final List<String> mods;
    private final String oldTitle;
    private final Long shortfallMb;

    /** {@code files} holds jar or file names, not mod ids; detail and fix may be null. */
    public Finding(Severity severity, String code, String title, String detail, String fix, List<String> files) {
        this(severity, code, title, detail, fix, files, null, null, List.of(), title, null);
    }

    private Finding(Severity severity, String code, String title, String detail, String fix, List<String> files,
                    String subject, String kind, List<String> mods, String oldTitle, Long shortfallMb) {
        this.severity = severity;
        this.code = code;
        this.title = title;
        this.detail = detail;
        this.fix = fix;
        this.files = files == null ? List.of() : List.copyOf(files);
        this.subject = subject;
        this.kind = kind;
        this.mods = mods;
        this.oldTitle = oldTitle;
        this.shortfallMb = shortfallMb;
    }

    public Severity severity() { return severity; }
    public String code() { return code; }
    public String title() { return title; }
    public String detail() { return detail; }
    public String fix() { return fix; }
    public List<String> files() { return files; }
    /** What the finding is about, e.g. a mod id or "a+b" for a pair; null for most findings. */
    public String subject() { return subject; }
    /** A second name the finding answers to in {@link #is}, e.g. "not-ready"; usually null. */
    public String kind() { return kind; }
    /** Mod ids the finding names. */
    public List<String> mods() { return mods; }
    /** For memory warnings, how many MB are missing; null for the rest. */
    public Long shortfallMb() { return shortfallMb; }
    /** The title as first made, kept through rewording and naming. */
    public String oldTitle() { return oldTitle; }

    /** The machine key for hiding and the warning log: a rewording keeps it. */
    public String key() {
        return subject == null ? code : code + ":" + subject;
    }

    /** True when the code or the kind is x. */
    public boolean is(String x) {
        return Objects.equals(code, x) || kind != null && kind.equals(x);
    }

    public Finding about(String subject) {
        return new Finding(severity, code, title, detail, fix, files, subject, kind, mods, oldTitle, shortfallMb);
    }

    public Finding kind(String kind) {
        return new Finding(severity, code, title, detail, fix, files, subject, kind, mods, oldTitle, shortfallMb);
    }

    public Finding naming(String... modIds) {
        return new Finding(severity, code, title, detail, fix, files, subject, kind, List.of(modIds), oldTitle, shortfallMb);
    }

    public Finding shortBy(Long mb) {
        return new Finding(severity, code, title, detail, fix, files, subject, kind, mods, oldTitle, mb);
    }

    public Finding reworded(String title, String detail, String fix) {
        return new Finding(severity, code, title, detail, fix, files, subject, kind, mods, oldTitle, shortfallMb);
    }
}
