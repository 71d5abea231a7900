// One point light plus ambient: Lambert diffuse and a Blinn-Phong highlight whose sharpness follows
// roughness; metals tint the highlight with the albedo and lose their diffuse part.
uniform vec3 lightViewPos;
uniform vec4 lightColour;
uniform vec4 ambientColour;

vec3 shade(vec3 albedo, float roughness, float metalness, vec3 n, vec3 viewPos) {
    vec3 l = normalize(lightViewPos - viewPos);
    vec3 v = normalize(-viewPos);
    vec3 h = normalize(l + v);
    float shininess = 2.0 / max(roughness * roughness, 1e-3);
    vec3 specColour = mix(vec3(0.04), albedo, metalness);
    vec3 diffuse = albedo * (1.0 - metalness) * max(dot(n, l), 0.0);
    vec3 specular = specColour * pow(max(dot(n, h), 0.0), shininess) * (1.0 - roughness);
    return ambientColour.rgb * albedo + lightColour.rgb * (diffuse + specular);
}
