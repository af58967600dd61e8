// Stand-in for WebRTC's EglBase (EGL is native here): a plain context holder.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            // This frees nothing, while WebRTC's release() frees the EGL context.
            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
