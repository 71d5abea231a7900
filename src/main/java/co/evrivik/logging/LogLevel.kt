/*
 * Severity levels; Logger compares them by declaration order, with Debug lowest and Error highest.
 */
package co.evrivik.logging

enum class LogLevel {
    Debug,
    Info,
    Warning,
    Error,
}
