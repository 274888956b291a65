/*
 * Stand-in for the prebuilt ANGLE library (libGLESv2_angle.so). The real one implements OpenGL ES on
 * Vulkan; the launcher only rewrites the name of the Vulkan loader that it opens, so this file holds
 * that name once and does nothing else.
 */
const char *angle_vulkan_loader(void) { return "libvulkan.so"; }
