/**
 * Available screen sizes, and a starting index copied from Game.screenSizeIndex.
 */
public interface ScreenConstants
{
    int[] screenSizes = {256, 320, 384}; //Screen size
    int defaultSizeIndex = Game.screenSizeIndex;
}
