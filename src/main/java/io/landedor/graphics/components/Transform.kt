/*
 * Stores a node's position, Euler rotation and scale in mutable Float3 fields and derives a local
 * matrix from them, or decomposes one back into them. Getters hand out copies and setters copy
 * components into the existing backing vectors, so no outside Float3 is ever shared with the
 * transform. applyParent combines a parent matrix with the local one and caches the result as
 * worldMatrix, which is not serialized. The Content members shown are forwarded unchanged to the
 * wrapped content.
 */
package io.landedor.graphics.components

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.Quaternion
import io.landedor.core.contents.Content
import io.landedor.core.contents.attachments.MutableContentAttachment
import io.landedor.core.contents.attachments.MutableContentAttachmentList
import io.landedor.core.contents.scene.Component
import io.landedor.core.filesystem.Directory
import io.landedor.core.filesystem.File
import kotlin.math.sqrt
import kotlin.reflect.KClass
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Transform(
    private val content: Content,
    private var positionBacking: Float3 = Float3(),
    private var scaleBacking: Float3 = Float3(1f),
    private var rotationBacking: Float3 = Float3()
): Content, Component {

    var position
        get() = positionBacking.copy()
        set(value) {
            // Writing components into the backing vector keeps the caller's Float3 unshared; the
            // getter's copy likewise stops edits to a returned value from moving the transform.
            positionBacking.x = value.x
            positionBacking.y = value.y
            positionBacking.z = value.z
        }

    /**
     * Only Euler angles are stored, so the quaternion is rebuilt from them on every get and
     * converted back to angles on every set.
     */
    var rotation
        get() = Quaternion.fromEuler(rotationBacking)
        set(value) {
            val eulers = value.toEulerAngles()
            rotationBacking.x = eulers.x
            rotationBacking.y = eulers.y
            rotationBacking.z = eulers.z
        }

    var eulerRotation: Float3
        get() = rotationBacking.copy()
        set(value) {
            rotationBacking.x = value.x
            rotationBacking.y = value.y
            rotationBacking.z = value.z
        }

    var scale
        get() = scaleBacking.copy()
        set(value) {
            scaleBacking.x = value.x
            scaleBacking.y = value.y
            scaleBacking.z = value.z
        }

    var localMatrix
        get() = run {
            // Putting the position into column w of the rotation matrix gives T·R; multiplying by
            // the scaling matrix on the right makes M = T·R·S, so a point is scaled, then rotated,
            // then moved. With scale (2,1,1), position (5,0,0) and no rotation, (1,0,0) becomes
            // (2,0,0) and then (7,0,0).
            val transform = Quaternion.fromEuler(rotationBacking).toMatrix()
            transform.w.x = positionBacking.x
            transform.w.y = positionBacking.y
            transform.w.z = positionBacking.z
            transform * scaleBacking.toScalingMatrix()
        }

        set(value){
            value.let { matrix ->
                val position = matrix.w.xyz
                positionBacking.x = position.x
                positionBacking.y = position.y
                positionBacking.z = position.z

                val rotation = matrix.rotation
                rotationBacking.x = rotation.x
                rotationBacking.y = rotation.y
                rotationBacking.z = rotation.z

                // Scale is the length of each basis column of the upper 3x3 part.
                val x = matrix.x.xyz
                val y = matrix.y.xyz
                val z = matrix.z.xyz

                // A basis column (0,2,0) gives length 2, so that axis gets scale 2; a zero column
                // gives scale 0.
                val xLength = sqrt(x.x*x.x + x.y*x.y + x.z*x.z)
                val yLength = sqrt(y.x*y.x + y.y*y.y + y.z*y.z)
                val zLength = sqrt(z.x*z.x + z.y*z.y + z.z*z.z)
                val scale = Float3(xLength, yLength, zLength)

                scaleBacking.x = scale.x
                scaleBacking.y = scale.y
                scaleBacking.z = scale.z
            }
        }

    /**
     * Stays identity until applyParent runs, and is rebuilt rather than restored after
     * deserialization.
     */
    @Transient var worldMatrix = Mat4.identity()
        private set
    /**
     * The parent goes on the left, so it applies after the local transform. For a hierarchy, pass
     * identity at the root and feed each returned matrix to that node's children.
     */
    fun applyParent(parent: Mat4): Mat4 {
        worldMatrix = (parent * localMatrix)
        return worldMatrix
    }

    override fun load() = content.load()
    override fun reload() = content.reload()
    override fun unload() = content.unload()

    override fun <T : Any> service(klass: KClass<T>, name: String): T = content.service(klass, name)
    override fun <T : Any> service(instance: T, klass: KClass<T>, name: String) = content.service(instance, klass, name)

    override fun <T: Content> create(name: String, constructor: (Content) -> T): T = content.create(name, constructor)
    /**
     * this.content is needed because the parameter named content shadows the field.
     */
    override fun save(content: Content) = this.content.save(content)
    override fun save(content: Content, file: File) = this.content.save(content, file)
    override fun save(content: Content, directory: Directory): Unit = this.content.save(content, directory)

    override fun <T: Content> loadByKey(key: String, bypassCache: Boolean): T = content.loadByKey(key, bypassCache)
    override fun <T: Content> loadByKeyOrNull(key: String, bypassCache: Boolean): T? = content.loadByKeyOrNull(key, bypassCache)
    override fun <T: Content> loadById(id: String, bypassCache: Boolean): T = content.loadById(id, bypassCache)
    override fun <T: Content> loadByIdOrNull(id: String, bypassCache: Boolean): T? = content.loadByIdOrNull(id, bypassCache)

    override fun <T : Content> use(): MutableContentAttachment<T> = content.use<T>()
    override fun <T : Content> useMany(): MutableContentAttachmentList<T> = content.useMany<T>()

    override fun onRestore() = content.onRestore()
    override fun childAttachments(): List<Content> = content.childAttachments()
    override fun clone(toClone: Content, id: String?): Content = content.clone(toClone, id)

    override var id
        get() = content.id
        set(value) {
            content.id = value
        }
    override var name
        get() = content.name
        set(value) {
            content.name = value
        }
    override val hash
        get() = content.hash
    override val all: Collection<Content>
        get() = content.all
}

/**
 * Builds a diagonal scaling matrix: input (2,3,4) multiplies x by 2, y by 3 and z by 4, and leaves
 * w at 1.
 */
internal fun Float3.toScalingMatrix(): Mat4 {
    val matrix = Mat4()
    matrix[0, 0] = x
    matrix[1, 1] = y
    matrix[2, 2] = z
    matrix[3, 3] = 1f
    return matrix
}
