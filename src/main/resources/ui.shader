#version 450
#extension GL_EXT_nonuniform_qualifier : require

@parameters {
    mat4 projectionMatrix;
    texture guiAtlas;
}

// Every loaded image, indexed by the image ids that texture parameters hold.
layout(set = 0, binding = 0) uniform sampler2D images[];

// Vertex inputs, as VertexFormat lays them out.
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 uv;
layout(location = 2) in vec4 colour;

// Both stages are built from this one source, so what the vertex stage passes on and what the
// fragment stage receives are declared apart, at the same locations.
layout(location = 3) out vec2 vertexUv;
layout(location = 4) out vec4 vertexColour;
layout(location = 3) in vec2 fragmentUv;
layout(location = 4) in vec4 fragmentColour;

layout(location = 0) out vec4 outColour;

@vertex {
    vertexUv = uv;
    vertexColour = colour;
    gl_Position = parameters.projectionMatrix * vec4(position, 1.0);
}

@fragment {
    outColour = fragmentColour * texture(images[parameters.guiAtlas], fragmentUv);
}
