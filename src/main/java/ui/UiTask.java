package ui;

import app.result.Pair;

import collections.MapFactory;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * One Runnable for UI-thread jobs picked by kind: 7 answers the print's channel reply, with the
 * channel on success (arg1 non-null) or the reasons in arg3 joined by "; ".
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public UiTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7:
                String channel = (String) this.arg1;
                MethodChannel.Result result = (MethodChannel.Result) this.arg2;
                if (channel != null) {
                    result.success(MapFactory.mapOf(new Pair[]{new Pair("ok", Boolean.TRUE), new Pair("channel", channel)}));
                } else {
                    result.success(MapFactory.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE),
                            new Pair("error", String.join("; ", (List<String>) this.arg3))}));
                }
                return;
            default:
                throw new IllegalArgumentException("kind " + this.kind);
        }
    }
}
