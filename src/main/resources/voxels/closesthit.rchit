#version 460
#extension GL_EXT_ray_tracing : require

// The nearest voxel of a ray: its material from the instance's palette, and its face normal in
// world space.

struct Payload {
    vec3 color;
    float emissive;
    vec3 normal;
    float roughness;
    float distance;
};

struct Hit {
    vec3 normal;
    uint index;
};

struct Instance {
    mat4 modelToWorld;
    mat4 worldToModel;
    int model;
    int palette;
    int paletteOffset;
};

struct Material {
    vec3 color;
    float emissive;
    float roughness;
};

const int MATERIAL_COUNT = 256;

layout(location = 0) rayPayloadInEXT Payload payload;
hitAttributeEXT Hit hit;

layout(set = 0, binding = 3, std430) readonly buffer Instances { Instance instances[]; };
layout(set = 1, binding = 4, std430) readonly buffer Materials { Material materials[]; };

void main() {
    Instance instance = instances[gl_InstanceID];
    int index = (int(hit.index) + instance.paletteOffset) % MATERIAL_COUNT;
    Material material = materials[instance.palette * MATERIAL_COUNT + index];
    payload.color = material.color;
    payload.emissive = material.emissive;
    payload.roughness = material.roughness;
    payload.normal = normalize(mat3(gl_ObjectToWorldEXT) * hit.normal);
    payload.distance = gl_HitTEXT;
}
