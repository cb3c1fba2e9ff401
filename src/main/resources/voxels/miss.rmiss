#version 460
#extension GL_EXT_ray_tracing : require

// A ray that meets no voxel; raygen lights it with the sky.

struct Payload {
    vec3 color;
    float emissive;
    vec3 normal;
    float roughness;
    float distance;
};

layout(location = 0) rayPayloadInEXT Payload payload;

void main() {
    payload.distance = -1.0;
}
