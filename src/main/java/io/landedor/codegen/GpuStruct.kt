package io.landedor.codegen

/**
 * Marks a class for which GpuStructProcessorProvider writes its size, alignment and ByteBuffer put
 * method.
 */
@kotlin.annotation.Target(AnnotationTarget.CLASS)
annotation class GpuStruct
