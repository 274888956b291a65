/*
 * Accepts a hostname or IPv4-style host with an optional port, using DNS length and label rules;
 * anything else, including IPv6, is rejected.
 */
package com.priroria.firstmission;

final class ServerAddress {
    static boolean valid(String value) {
        if (value == null || value.isEmpty() || value.length() > 260
                || !value.matches("[A-Za-z0-9.-]+(:[0-9]{1,5})?")) return false;
        // The pattern allows at most one colon, so split gives one or two parts; ports 0 and above
        // 65535, such as 70000, fail.
        String[] parts = value.split(":");
        if (parts.length == 2) {
            try {
                int port = Integer.parseInt(parts[1]);
                if (port < 1 || port > 65535) return false;
            } catch (NumberFormatException invalidPort) {
                return false;
            }
        }
        String host = parts[0];
        if (host.length() > 253 || host.startsWith(".") || host.endsWith(".") || host.contains("..")) {
            return false;
        }
        for (String label : host.split("\\.")) {
            if (label.length() > 63 || label.startsWith("-") || label.endsWith("-")) return false;
        }
        return true;
    }
}
