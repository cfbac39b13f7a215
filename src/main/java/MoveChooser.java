/**
 * Picks a scorecard category for the computer player from the current dice and game state.
 * chooseMove is the entry point. When the turn count is 3, it ranks the full list of category
 * results by dice count and takes the first one that meets its threshold. Otherwise it first looks
 * for a category to take at once; failing that, it adjusts the top four candidates with
 * per-category rules, sorts them by expected score, draws one weighted by the AI level and holds
 * dice for it. The candidates array and cursor are shared state: applyRule and every rule helper
 * write to candidates[cursor], so cursor must point at the entry being processed before they run,
 * and setGame must be called before chooseMove.
 */
public class MoveChooser {

	/**
	 * Row is the value of game.getAiLevel() and column is the candidate rank; each row sums to
	 * 100, so rollWeightedCandidate's running total always reaches any draw from 0 to 100.
	 */
	public int [][] rollChances;
	public int [] upperCategories;
	public int [] lowerCategories;
	/**
	 * The four slots allocated in the constructor stay null until chooseMove replaces the array
	 * with the game's list; bestCandidate reads 17 entries and evaluateCandidates reads 4.
	 */
	public CategoryResult [] candidates;
	public GameState game;
	/**
	 * Index of the candidate that applyRule and its helpers modify; evaluateCandidates and
	 * bestCandidate step it through the array.
	 */
	public int cursor;
	public int phase;

	public MoveChooser() {
		cursor = 0;
		phase = 0;
		/* Chance in percent of each candidate rank, one row per AI level. */
		rollChances = new int [3][4];
		rollChances[0][0] = 45;
		rollChances[0][1] = 30;
		rollChances[0][2] = 15;
		rollChances[0][3] = 10;
		rollChances[1][0] = 80;
		rollChances[1][1] = 15;
		rollChances[1][2] = 5;
		rollChances[1][3] = 0;
		rollChances[2][0] = 100;
		rollChances[2][1] = 0;
		rollChances[2][2] = 0;
		rollChances[2][3] = 0;
		candidates = new CategoryResult[4];
		// Preference lists used when five of a kind is rolled and its own row is taken. Dice mode 2 uses
		// lowerCategories, other modes use upperCategories.
		upperCategories = new int[6];
		upperCategories[0] = 10;
		upperCategories[1] = 9;
		upperCategories[2] = 11;
		upperCategories[3] = 8;
		upperCategories[4] = 7;
		upperCategories[5] = 12;
		lowerCategories = new int[10];
		lowerCategories[0] = 16;
		lowerCategories[1] = 15;
		lowerCategories[2] = 10;
		lowerCategories[3] = 14;
		lowerCategories[4] = 9;
		lowerCategories[5] = 11;
		lowerCategories[6] = 13;
		lowerCategories[7] = 8;
		lowerCategories[8] = 7;
		lowerCategories[9] = 12;
	}

	/**
	 * Every other method reads dice, scorecards and levels through this reference, so it must be
	 * set before chooseMove.
	 */
	public void setGame(GameState game){
		this.game = game;
		this.phase = 17;
	}

	/**
	 * Returns the category to score, or 0 when dice were held for another roll and no category is
	 * chosen yet.
	 */
	public int chooseMove() {
		CategoryResult finalMove = new CategoryResult();
		finalMove.categoryId = 0;
		finalMove.expectedScore = 0;
		finalMove.percentChance = 0;
		if (game.getTurnCount() == 3) {
			candidates = game.getSortedScores();
			finalMove = bestCandidate();
			return finalMove.categoryId;
		}
		candidates = game.pickBestScores();
		int  category = this.pickTargetCategory();
		if ( category != 0 ) {
			finalMove.categoryId = category;
			return finalMove.categoryId;
		}
		else {
			this.evaluateCandidates();
			finalMove = rollWeightedCandidate();
			// Holding dice is a side effect on the game, so it happens even when a category is
			// then returned below.
			game.holdForCategory(finalMove.categoryId);
			// heldCount starts at 1 and drops to 0 at the first die that is not held.
			int i, heldCount = 1;
			for (i = 0; i < 5; i++) {
				if ( ! game.getDice().isHeld(i) ) {
					heldCount = 0;
					break;
				}
			}
			// With all five dice held, another roll would change nothing, so a category is chosen
			// from the full sorted list right away.
			if (heldCount != 0) {
				candidates = game.getSortedScores();
				finalMove = bestCandidate();
				return finalMove.categoryId;
			}
		}
		return 0;
	}

	/**
	 * Because cursor starts at -1 and is increased before use, applyRule sees indexes 0 to 3 in
	 * turn.
	 */
	public void evaluateCandidates() {
		cursor = -1;
		while (cursor < 3) {
			this.cursor++;
			applyRule(candidates[cursor].categoryId);
		}
		int i, j, best;
		CategoryResult tmp;
		// Selection sort by expectedScore, highest first; only a strictly greater score moves an
		// entry, so ties keep their earlier order, e.g. scores 10, 30, 30, 5 become 30, 30, 10, 5
		// with the first 30 still ahead.
		for (i = 0; i < 4; i++) {
			best = i;
			for (j = i + 1; j < 4; j++) {
				if (candidates[j].expectedScore > candidates[best].expectedScore)
					best = j;
			}
			if (best != i) {
				tmp = candidates[i];
				candidates[i] = candidates[best];
				candidates[best] = tmp;
			}
		}
	}

	/**
	 * Applies every rule to all 17 results, sorts them by diceCount highest first, then returns
	 * the first whose diceCount reaches expectedCategoryScore for its category.
	 */
	public CategoryResult bestCandidate() {
		int best, rule_count = 17;
		int i = 0, j = 0;
		cursor = 0;
		while (cursor < rule_count) {
			applyRule(candidates[cursor].categoryId);
			cursor++;
		}
		for (i = 0; i < rule_count; i++) {
			best = i;
			for (j = i + 1; j < rule_count; j++) {
				if (candidates[j].diceCount > candidates[best].diceCount)
				best = j;
			}
			if (best != i) {
				CategoryResult tmp = candidates[i];
				candidates[i] = candidates[best];
				candidates[best] = tmp;
			}
		}
		// Example: top entry category 9 with diceCount 20 needs 30, so the loop goes on; if the
		// next entry has diceCount 0, a new result for fallbackCategory is returned instead of the
		// weak one.
		for (i = 0; candidates[i].diceCount < this.expectedCategoryScore(candidates[i].categoryId); i++) {
			if (candidates[i + 1].diceCount < 1) {
				CategoryResult cat = new CategoryResult();
				cat.categoryId = this.fallbackCategory();
				cat.diceCount = 0;
				cat.expectedScore = 0;
				return cat;
			}
		}
		return candidates[i];
	}

	/* Categories that are taken right away; 0 when none applies. */
	public int pickTargetCategory() {
		int y, category = 0;
		// The most common face doubles as the row number of a rolled five of a kind.
		int face = game.getMostCommonFace();
		// The checks run in priority order: 17, the five-of-a-kind rows, then 16, 15, 13, 14, 10,
		// 11 and 9; the first match returns.
		for (y = 0; y < 4; y++) {
		 if (candidates[y].categoryId == 17 && candidates[y].percentChance == 100)
		 return 17;
		}
		/* Five of a kind was rolled: use the matching row, else the first free row of the dice mode's list. */
		if (game.getDice().scoreYahtzee() > 0) {
			// A score of -1 marks a row not yet scored.
			if (game.getCurrentScoreCard().getScore(face) == - 1) {
				return face;
			}
			else {
				if (game.getDiceMode() == 2) {
					for (y = 0; y < 10; y++) {
						if (game.getCurrentScoreCard().getScore(	lowerCategories[y]	) == - 1) {
							return lowerCategories[y];
						}
					}
				}
				else {
					for (y = 0; y < 6; y++) {
						category = upperCategories[y];
						if (game.getCurrentScoreCard().getScore(category) == -1) {
							return upperCategories[y];
						}
					}
				}
			}
		}
		for (y = 0; y < 4; y++) {
			if (candidates[y].categoryId == 16 && candidates[y].percentChance == 100)
			return 16;
		}
		for (y = 0; y < 4; y++) {
			if (candidates[y].categoryId == 15 && candidates[y].percentChance == 100) {
				return 15;
			}
		}
		// Category 13 is judged from the dice and the current player's data rather than the
		// candidates: it is taken when the dice score above 0 in it and the row is not filled.
		for (y = 0; y < 4; y++) {
			if (game.getDice().scoreCategory(	13	) != 0
				&& ! game.getCurrentPlayer().getData().isFilled(	13)) {
					return 13;
			}
		}
		for (y = 0; y < 4; y++) {
			if (candidates[y].categoryId == 14 && candidates[y].percentChance == 100) {
				return 14;
			}
		}
		for (y = 0; y < 4; y++) {
			if (candidates[y].categoryId == 10 && candidates[y].percentChance == 100) {
				return 10;
			}
		}
		for (y = 0; y < 4; y++) {
			// Category 11 is taken only for a face below 4 whose own row or row 7 is already
			// filled.
			if (candidates[y].categoryId == 11 &&  candidates[y].percentChance == 100
			&& (game.getCurrentScoreCard().isFilled(face) || game.getCurrentScoreCard().isFilled(7))
			&& face < 4) {
				return 11;
			}
		}
		for (y = 0; y < 4; y++) {
			// Category 9 is taken only after row 10 is filled.
			if (candidates[y].categoryId == 9 && candidates[y].percentChance == 100
				&& game.getCurrentScoreCard().isFilled(10)) {
				return 9;
			}
		}
		return 0;    // no target category
	}

	/**
	 * Example at AI level 0 with a draw of 50: the running total passes 45 then reaches 75, so
	 * index ends at 2 and the share threshold is 25. Expected scores 40, 30, 20 and 9 give a sum
	 * of 100 and shares 40, 30, 20 and 9. The first share of 40 already passes 25, so y stops at 1
	 * and candidates[1] is returned.
	 */
	public CategoryResult rollWeightedCandidate() {
		CategoryResult cat = null;
		/* scoreSum starts at 1 so the shares below never divide by zero. */
		int y, total = 0, prob = 0, scoreSum = 1, no_score = 1;
		int randomVal = GameMidlet.randomInRange(0, 100);
		int index = 0;
		int [] array = new int[4];
		for (y = 0; y < 4; y++) {
			scoreSum += candidates[y].expectedScore;
			if (candidates[y].expectedScore > 0){
				no_score = 0;
			}
		}
		for (y = 0; y < 4; y++) {
			// Each share is an integer percent of scoreSum, truncated, so the shares can add up to
			// less than 100.
			array[y] = candidates[y].expectedScore * 100 / scoreSum;
		}
		/* To decide which row was chosen, add all probabilities until it gets higher than the random value. */
		while (total < randomVal) {
			total += rollChances[game.getAiLevel()][index];
			index++;
		}
		int row_items = 25;
		/* Add up the candidates' shares until they pass 25 points per rank below the chosen one. */
		for (y = 0; prob < row_items * (index - 1) && y < 3; y++) {
			prob += array[y];
		}
		index = y;
		/* Choose category in row: */
		cat = candidates[index];
		/* Go down to choose previous category if it scored 0. */
		while (cat.expectedScore == 0 && index > 0) {
			index--;
			cat = candidates[index];
		}
		// When no candidate has a positive expected score, the chosen entry's categoryId is
		// overwritten in place, first with the best of-a-kind category and else with
		// fallbackCategory.
		if (no_score != 0) {
			if (game.getBestOfAKind() != 0) {
				cat.categoryId = game.getBestOfAKind();
			}
			else {
				cat.categoryId = this.fallbackCategory();
			}
		}
		return cat;
	}

	/**
	 * Dispatches on category id to the rule that adjusts candidates[cursor]. Ids 10, 13, 14 and 17
	 * reach methods with empty bodies, ids 15 and 16 zero the candidate, and ids outside 1 to 17
	 * leave it unchanged.
	 */
	public void applyRule(int category) {
		switch (category) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				this.applyUpperSection(category);
			break;
			case 7:
				applyEarlyChanceRule();
				break;
			case 8:
				applyMatchingRule();
				break;
			case 9:
				applyYahtzeeBonusRule();
				break;
			case 10:
				applySmallStraightRule();
				break;
			case 11:
				applyScoreThresholdRule();
				break;
			case 12:
				applyLargeRule();
				break;
			case 13:
				applyChanceRule();
				break;
			case 14:
				applyLargeStraightRule();
				break;
			case 15:
				clearCandidate();
				break;
			case 16:
				forfeitCategory();
				break;
			case 17:
				applyFullHouseRule();
				break;
			default:
				break;
		}

	}
	
	/**
	 * Face 1 gets no bonus; faces 2 to 6 add 2, 5, 8, 9 or 11 to diceCount, which raises them in
	 * bestCandidate's sort. Example: while row 17 is open, three fives on turn 1 double an
	 * expected score of 15 to 30.
	 */
	public void applyUpperSection(int category) {
		switch (category) {
			case 2:
				candidates[cursor].diceCount += 2;
				break;
			case 3:
				candidates[cursor].diceCount += 5;
				break;
			case 4:
				candidates[cursor].diceCount += 8;
				break;
			case 5:
				candidates[cursor].diceCount += 9;
				break;
			case 6:
				candidates[cursor].diceCount += 11;
				break;
			default:
				break;
		}
		int diceCount = game.getDiceFaceCount(category);
		if (game.getCurrentScoreCard().isFilled(17) == false) {
			if ( (diceCount >= 3 && game.getTurnCount() == 1) || (diceCount >= 4 && game.getTurnCount() == 2)) {
				candidates[cursor].expectedScore = candidates[cursor].expectedScore * 2;
			}
		}
	}

	public void applyEarlyChanceRule() {
		// Categories 7 and 8 are zeroed while the most common face is at most 2 and fewer than 80 are
		// filled.
		if (game.getMostCommonFace() <= 2 && game.getCurrentScoreCard().countFilled() < 80) {
			candidates[cursor].expectedScore = 0;
			candidates[cursor].diceCount = 0;
		}
	}

	/**
	 * Otherwise each of the 17 entries that is category 7 with the same nonzero diceCount adds one
	 * to this candidate, so on a tie it sorts strictly ahead of category 7 in bestCandidate.
	 */
	public void applyMatchingRule() {
		if (game.getMostCommonFace() <= 2 && game.getCurrentScoreCard().countFilled() < 80) {
			candidates[cursor].expectedScore = 0;
			candidates[cursor].diceCount = 0;
		}
		else {
			short n, rule_count = 17;
			for (n = 0; n < rule_count; n++) {
				if (candidates[n].categoryId == 7 && candidates[n].diceCount != 0
					&& candidates[n].diceCount == candidates[cursor].diceCount) {
					candidates[cursor].diceCount++;
				}
			}
		}
	}

	public void applySmallStraightRule() {
	}

	/**
	 * Only expectedScore is cleared, so this rule changes the weighted draw but not the diceCount
	 * order used by bestCandidate.
	 */
	public void applyScoreThresholdRule() {
		int face = game.getMostCommonFace();
		if (game.getCurrentScoreCard().isFilled(face) && game.getCurrentScoreCard().isFilled(7)
			&& face < 4) {
			return;
		}
		if (game.getCurrentScoreCard().countFilled() < 70) {
			candidates[cursor].expectedScore = 0;
		}
	}

	public void applyYahtzeeBonusRule() {
		/* A sure candidate takes all the weight while row 9 is still free. */
		if (candidates[cursor].percentChance == 100 && !game.getCurrentScoreCard().isFilled(9)) {
			short y = 0;
			// Every other entry among the top four is cleared, so evaluateCandidates ranks this
			// one first and its 100 takes the whole weighted share.
			for (y = 0; y < 4; y++) {
				if (y != cursor) {
					candidates[y].expectedScore = 0;
					candidates[y].diceCount = 0;
				}
			}
			candidates[cursor].expectedScore = 100;
			return;
		}
		int face = game.getMostCommonFace();
		// Counts the dice that show the most common face.
		int count = game.getDiceFaceCount(face);
		// A pair or better of a face 4 to 6 whose row is still open makes this candidate worth
		// nothing while rows 9 and 10 are both free.
		if (	game.getCurrentScoreCard().isFilled(9) == false
			&&	game.getCurrentScoreCard().isFilled(10) == false
			&&	game.getCurrentScoreCard().isFilled(face) == false && count >= 2
			&& face >= 4 ) {
				candidates[cursor].percentChance = 0;
				candidates[cursor].expectedScore = 0;
		}
	}

	public void applyFullHouseRule() {
	}

	public void applyChanceRule() {
	}

	public void applyLargeStraightRule() {
	}

	/**
	 * Clears the candidate for a face of 4 or more when both that face's row and row 7 are still
	 * open.
	 */
	public void applyLargeRule() {
		int face = game.getMostCommonFace();
		if (game.getCurrentScoreCard().isFilled(face) == false && game.getCurrentScoreCard().isFilled(7) == false
				&& face >= 4) {
			candidates[cursor].expectedScore = 0;
			candidates[cursor].diceCount = 0;
		}
	}

	/**
	 * Applied to category 15; it zeroes the same two fields as forfeitCategory, which is applied
	 * to 16.
	 */
	public void clearCandidate() {
			candidates[cursor].expectedScore = 0;
			candidates[cursor].diceCount = 0;	
	}

	public void forfeitCategory() {
			candidates[cursor].expectedScore = 0;
			candidates[cursor].diceCount = 0;
	}

	/* Minimum dice count a category needs before it is taken at the end of a turn. */
	public int expectedCategoryScore(int categoryId) {
		// A target of 0 accepts any diceCount and 100 applies to id 0 and unknown ids. For
		// categories 4 to 6 the target drops by one once more than 70 are filled, so category 6
		// with diceCount 23 passes only then.
		int endgameTarget = 0;
		switch (categoryId) {
			case 0:
				endgameTarget = 100;
				break;
			case 1:
				endgameTarget = 0;
				break;
			case 2:
				endgameTarget = 6;
				break;
			case 3:
				endgameTarget = 11;
				break;
			case 4:
				if (game.getCurrentScoreCard().countFilled() > 70) {
					endgameTarget = 16;
				}
				else {
					endgameTarget = 17;
				}
				break;
			case 5:
				if (game.getCurrentScoreCard().countFilled() > 70) {
					endgameTarget = 19;
				}
				else {
					endgameTarget = 20;
				}
				break;
			case 6:
				if (game.getCurrentScoreCard().countFilled() > 70) {
					endgameTarget = 23;
				}
				else {
					endgameTarget = 24;
				}
				break;
			case 7:
				endgameTarget = 12;
				break;
			case 8:
				endgameTarget = 12;
				break;
			case 9:
				endgameTarget = 30;
				break;
			case 10:
				endgameTarget = 40;
				break;
			case 11:
				endgameTarget = 25;
				break;
			case 12:
				endgameTarget = 15;
				break;
			case 13:
				endgameTarget = 0;
				break;
			case 14:
				endgameTarget = 30;
				break;
			case 15:
				endgameTarget = 0;
				break;
			case 16:
				endgameTarget = 0;
				break;
			case 17:
				endgameTarget = 50;
				break;
			default:
				endgameTarget = 100;
				break;
		}
		return endgameTarget;
	}

	/* First still free category in a fixed order of preference; 0 when all are filled. */
	public int fallbackCategory() {
		// Dice mode 2 prefers 16, 15 and 13 early, and only that mode considers 14.
		if (game.getCurrentPlayer().getData().isFilled(1) == false) {
			return 1;
		}
		if (game.getCurrentPlayer().getData().isFilled(2) == false) {
			return 2;
		}
		if (game.getCurrentPlayer().getData().isFilled(12) == false) {
			return 12;
		}
		if (game.getDiceMode() == 2) {
			if (game.getCurrentPlayer().getData().isFilled(16) == false) {
				return 16;
			}
			if (game.getCurrentPlayer().getData().isFilled(15) == false) {
				return 15;
			}
			if (game.getCurrentPlayer().getData().isFilled(13) == false) {
				return 13;
			}
		}
		if (game.getCurrentPlayer().getData().isFilled(10) == false) {
			return 10;
		}
		if (game.getCurrentPlayer().getData().isFilled(17) == false) {
			return 17;
		}
		if (game.getCurrentPlayer().getData().isFilled(11) == false) {
			return 11;
		}
		if (game.getCurrentPlayer().getData().isFilled(8) == false) {
			return 8;
		}
		if (game.getCurrentPlayer().getData().isFilled(3) == false) {
			return 3;
		}
		if (game.getCurrentPlayer().getData().isFilled(4) == false) {
			return 4;
		}
		if (game.getCurrentPlayer().getData().isFilled(7) == false) {
			return 7;
		}
		if (game.getDiceMode() == 2 && game.getCurrentPlayer().getData().isFilled(14) == false) {
			return 14;
		}
		if (game.getCurrentPlayer().getData().isFilled(9) == false) {
			return 9;
		}
		if (game.getCurrentPlayer().getData().isFilled(5) == false) {
			return 5;
		}
		if (game.getCurrentPlayer().getData().isFilled(6) == false) {
			return 6;
		}
		return 0;
	}

}
