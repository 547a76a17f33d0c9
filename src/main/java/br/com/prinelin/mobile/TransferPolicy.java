package br.com.prinelin.mobile;

final class TransferPolicy {
    /**
     * Automatic retry at most twice, only for reasons 7 and 2.
     */
    static boolean reschedule(int reason, int retries) {
        return retries < 2 && (reason == 7
                || reason == 2);
    }
    static boolean warn(int bytes, int uploadFlag) { return bytes != 0 && (bytes & ~uploadFlag) != 0; }
}
