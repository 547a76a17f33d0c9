/*
 * Retries a system stop with code 7 or 2 while fewer than two retries have been used, and warns
 * about restriction bits not yet seen.
 */
package br.com.prinelin.mobile;

final class TransferPolicy {
    static boolean reschedule(int reason, int retries) {
        return retries < 2 && (reason == 7
                || reason == 2);
    }
    static boolean warn(int restrictions, int seen) { return restrictions != 0 && (restrictions & ~seen) != 0; }
}
