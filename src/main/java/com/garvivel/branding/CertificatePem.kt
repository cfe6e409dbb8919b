/*
 * Holds a PEM-encoded X.509 certificate as UTF-8 bytes, assembled from string literals when the
 * file's class is loaded.
 */
package com.garvivel.branding

/**
 * Each base64 line and both armor lines end with an explicit newline. Edition parses these bytes
 * with CertificateParser, so any edit must keep the text a valid single PEM block.
 */
val pemBytes: ByteArray = ("" +
        "-----BEGIN CERTIFICATE-----\n" +
        "MIICezCCAdqgAwIBAgIEIgUD0zAMBggqhkjOPQQDAgUAMG4xCzAJBgNVBAYTAkZS\n" +
        "MRAwDgYDVQQIEwdVbmtub3duMRAwDgYDVQQHEwdVbmtub3duMQ8wDQYDVQQKEwZY\n" +
        "b29sb28xETAPBgNVBAsTCFNvZnR3YXJlMRcwFQYDVQQDEw5Yb29sb28gVXBkYXRl\n" +
        "cjAeFw0xNjA0MjkxNjI1MzVaFw0xNjA3MjgxNjI1MzVaMG4xCzAJBgNVBAYTAkZS\n" +
        "MRAwDgYDVQQIEwdVbmtub3duMRAwDgYDVQQHEwdVbmtub3duMQ8wDQYDVQQKEwZY\n" +
        "b29sb28xETAPBgNVBAsTCFNvZnR3YXJlMRcwFQYDVQQDEw5Yb29sb28gVXBkYXRl\n" +
        "cjCBmzAQBgcqhkjOPQIBBgUrgQQAIwOBhgAEAGkPvH7inw2A7gmZ1R3skUqBB901\n" +
        "iqpVRAw2WbTsmoNGvH2SUBbC32OMiLUzz1BFVJYSoZkJ8ADTwsCw8zrBPh/IAeXh\n" +
        "f0zr23rXoxKoZsWWWElj2P3zCqDGe6WMYqqVOcJC+wtDzsEIZLg0b2gESwu68PxY\n" +
        "oRLTWfmBumLjqB69Rt2EoyEwHzAdBgNVHQ4EFgQUKaH4zc6PysZvQsBMyrl5Jfkl\n" +
        "w2AwDAYIKoZIzj0EAwIFAAOBjAAwgYgCQgH3tqFIL/rHXnuKS7xm+cX1ah5Tz6b7\n" +
        "it0FplrA8sRctRshY44rO7kKAlSdjReRZ13RJV2HwiFnDfUQobKDFyHO4wJCAXTb\n" +
        "557u1khXBNtbG+0GQDG9gpDhjmK19rw326S+OGerp1QF2aeS27jLuIUBmmFG8r9m\n" +
        "Gr5zz0gJlMr06CoBTH0V\n" +
        "-----END CERTIFICATE-----\n")
    .toByteArray(Charsets.UTF_8)
