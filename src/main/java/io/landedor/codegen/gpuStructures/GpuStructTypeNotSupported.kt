/*
 * Error raised when a GpuField's type has no layout entry.
 */
package io.landedor.codegen.gpuStructures

class GpuStructTypeNotSupported(
    type: String,
    className: String,
    file: String,
) : Error("Type $type not supported as a GpuField in class $className, in file $file.")
