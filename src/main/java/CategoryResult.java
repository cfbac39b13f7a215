/**
 * Holder pairing a category id with its dice score, percent chance and expected score.
 */
public class CategoryResult
{
    public int categoryId = 17;
    public int diceCount = 0;
    public int percentChance = 0;
    public int expectedScore = 0;

    public CategoryResult()
    {
    }
}
