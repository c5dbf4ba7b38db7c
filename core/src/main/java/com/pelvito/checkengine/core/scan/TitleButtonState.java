package com.pelvito.checkengine.core.scan;

/**
 * What the title-screen button shows: the last startup time with a lamp color (green, amber from
 * a warning or a slower start, red after an unseen crash or problem) and an alert while an unseen
 * warning or crash is waiting. Pure logic; the widget draws {@link #caption} and {@link #tooltip}.
 */
public record TitleButtonState(
        String time,          // "" when there is no final time yet
        boolean slower,
        boolean alert,
        boolean broken,       // an unseen crash or problem
        int warnings,
        int problems) {

    /** The button colors. */
    public enum Lamp { GREEN, AMBER, RED }

    /**
     * Red when broken or crashed since it last worked, amber when slower or alerting, else green.
     */
    public Lamp lamp(boolean crashedSinceItWorked) {
        // Red beats amber, and amber beats green.
        if (broken || crashedSinceItWorked) return Lamp.RED;
        return slower || alert ? Lamp.AMBER : Lamp.GREEN;
    }

    /** The alert is drawn for an unseen warning/crash or for a crash since it last worked. */
    public boolean showsAlert(boolean crashedSinceItWorked) {
        return alert || crashedSinceItWorked;
    }

    /**
     * With more open warnings than this state counts, the same state with the alert on and the
     * open count; otherwise this state unchanged.
     */
    public TitleButtonState forHealth(int openWarnings) {
        // Only raises the count and turns the alert on; it never clears an alert or lowers the
        // count.
        return openWarnings <= warnings ? this
                : new TitleButtonState(time, slower, true, broken, openWarnings, problems);
    }

    /** What the widget says about the last start. */
    public enum Says { CRASHED, PROBLEMS, SLOWER, WARNINGS, FINE }

    /**
     * {@code crashedSinceItWorked}: the game crashed since it last worked.
     */
    public Says says(boolean crashedSinceItWorked) {
        // A crash since it last worked outranks problems. broken without problems can only come
        // from an unseen crash.
        if (crashedSinceItWorked) return Says.CRASHED;
        if (problems > 0) return Says.PROBLEMS;
        if (broken) return Says.CRASHED; // broken without a problem count: an unseen crash
        if (slower) return Says.SLOWER;
        // With onlyWhenBreaks the warnings count is 0, so the state never says WARNINGS.
        return alert && warnings > 0 ? Says.WARNINGS : Says.FINE;
    }

    /**
     * @param lastMs         final startup time in ms, or negative when there is none
     * @param onlyWhenBreaks whether only crashes and problems count, not warnings
     */
    public static TitleButtonState of(long lastMs, boolean slower,
                                      int unseenWarnings, int unseenProblems,
                                      boolean crashUnseen, boolean onlyWhenBreaks) {
        // With onlyWhenBreaks, unseen warnings neither raise the alert nor get counted.
        boolean alert = crashUnseen || unseenProblems > 0
                || (!onlyWhenBreaks && unseenWarnings > 0);
        return new TitleButtonState(lastMs < 0 ? "" : clock(lastMs), slower, alert,
                crashUnseen || unseenProblems > 0, onlyWhenBreaks ? 0 : unseenWarnings,
                unseenProblems);
    }

    /** m:ss, or h:mm:ss from an hour up. */
    static String clock(long ms) {
        // Rounds to the nearest second: 59,600 ms gives "1:00", and 3,725,000 ms gives "1:02:05".
        long s = Math.round(ms / 1000.0);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /** What the widget draws on the button. */
    public String caption() {
        // The arrow is added only when there is a time to put it on.
        return slower && !time.isEmpty() ? time + " ↑" : time;
    }

    /** What hovering shows. */
    public String tooltip() {
        StringBuilder sb = new StringBuilder("Check Engine");
        if (!time.isEmpty()) sb.append("\nLast start: ").append(time);
        if (slower) sb.append("\nSlower than usual");
        if (alert) sb.append("\nSomething to look at");
        return sb.append("\nClick to open").toString();
    }
}
