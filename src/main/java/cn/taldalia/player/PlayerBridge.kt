/*
 * Loads the native player libraries on first use and exposes the engine's JNI entry points. These
 * cover running it with command-line style arguments, polling its log, stopping and joining it,
 * and a set of USB, DSD, cover-probing and configuration calls. Every member except start is
 * external, so its behaviour is in native code. start only turns a List into the argv array
 * nativeRun expects.
 */
package cn.taldalia.player

/**
 * 原生引擎的 Kotlin 侧入口。类首次加载时按依赖顺序加载
 * usb1.0 → dpdo_player_core → dpdo_jni。
 */
object PlayerBridge {
    /**
     * Because loading sits in the object initializer, the first access to any member triggers it;
     * a library that cannot be loaded throws UnsatisfiedLinkError at that moment.
     */
    init {
        System.loadLibrary("usb1.0")
        System.loadLibrary("dpdo_player_core")
        System.loadLibrary("dpdo_jni")
    }
    /**
     * Takes a raw array; start adapts a List to this call.
     */
    external fun nativeRun(argv: Array<String>): Int
    external fun nativePollLog(): String?
    external fun nativeIsRunning(): Boolean
    external fun nativeStop(): Boolean
    external fun nativeExitCode(): Int
    external fun nativeJoin(): Boolean
    external fun nativeProbeCover(src: String, outPath: String): Boolean
    external fun nativeSetLogFile(path: String): Boolean
    external fun nativeExtAbiCheck(path: String): String?
    external fun nativeSetConfPath(path: String)
    external fun nativeDsdVerdict(desc: String, usb: Boolean, rates: String): String?
    external fun nativeSendControl(cmd: String): Boolean
    external fun nativeUsbProbe(fd: Int): String?
    external fun nativeUsbDirectHandoff(fd: Int, want: Boolean)
    external fun nativeDsdMark(token: String, on: Boolean): Boolean
    external fun nativeUsbPlayPcm(fd: Int, path: String, maxSeconds: Int): String?
    external fun nativeSetEntitlement(on: Boolean)
    external fun nativeUsbKernelDriverHolder(fd: Int): String
    external fun nativeUsbSetKeepOwnership(keep: Boolean)
    external fun nativeUsbKernelDriverTake(fd: Int): String
    external fun nativeUsbKernelDriverReattach(fd: Int): String
    external fun nativeUsbSilenceTest(fd: Int): String?
    external fun nativeUsbResetDevice(fd: Int): String
    external fun nativeUsbToneTest(fd: Int, hz: Int, seconds: Int): String?

    /** 以 argv 启动原生引擎，返回 nativeRun 的结果。 */
    fun start(args: List<String>): Int = nativeRun(args.toTypedArray())
}
