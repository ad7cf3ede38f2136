precision mediump float;
uniform sampler2D u_Texture;
// the manual colour balance (Global.rScale, gScale, bScale); 1, 1, 1 for the plain view
uniform vec3 u_Scale;
varying vec2 v_TexCoordinate;

void main()
{
    vec4 colour = texture2D(u_Texture, v_TexCoordinate);
    gl_FragColor = vec4(min(colour.rgb * u_Scale, 1.0), colour.a);
}
