# Jetty's "logging" module, which the server module depends on. Jetty logs through the SLF4J API that the
# launcher's classpath holds (program/target/lib), so this module adds no jar of its own.

[description]
Logs through the SLF4J API on the launcher's classpath.
