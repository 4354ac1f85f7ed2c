/*
 * Holds one poll question with its answers and the local selection state. setAnswerSelected keeps
 * single-choice polls to at most one selected answer and recounts selectedCount, and
 * getSelectionMask encodes the selection as one bit per answer index. answerCount is fixed at
 * construction and bounds the mask loop.
 */
package unnamed;

import java.util.ArrayList;

public class Poll
{

    public static class Answer
    {
        private String  text;
        private int count;
        private boolean selected;

        public Answer(String text)
        {
            this.text = text;
        }

        public Answer(String text, int count)
        {
            this.text = text;
            this.count = count;
        }

        public String getText()
        {
            return text;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public int getCount()
        {
            return count;
        }
    }


    private String query;
    private String id;
    private ArrayList<Answer> answers = null;

    private boolean multipleChoice;
    private int minSelections;
    private int maxSelections;
    private int answerCount;
    private int selectedCount;

    /**
     * Builds fresh Answer objects from the strings with zero counts; min and max selections stay
     * 0.
     */
    public Poll(String question, String id, ArrayList<String> answers, boolean multipleChoice)
    {
        this.query = question;
        this.id = id;
        this.answerCount = answers.size();
        this.multipleChoice = multipleChoice;

        this.answers = new ArrayList<>(answerCount);

        this.addAnswers(answers);
    }

    /**
     * Stores the given list itself, so later changes to it show in getAnswers, while answerCount
     * keeps the size at construction.
     */
    public Poll(String question, String id, ArrayList<Answer> answers, boolean multipleChoice, int minAnswers, int maxAnswers)
    {
        this.query = question;
        this.id = id;
        this.answerCount = answers.size();
        this.multipleChoice = multipleChoice;

        this.minSelections = minAnswers;
        this.maxSelections = maxAnswers;

        this.answers = answers;
    }

    private void addAnswers(ArrayList<String> answerList)  {
        for (String ans : answerList) {
            answers.add(new Answer(ans));
        }
    }

    public String getIdentifier() {
        return id;
    }

    /**
     * An index outside the list makes ArrayList throw after single-choice answers have already
     * been cleared. Passing false in single-choice mode leaves nothing selected; with multiple
     * choice and answers 0 and 2 selected, selectedCount is 2.
     */
    public void setAnswerSelected (int index, boolean isSelected) {

        for (Answer ans : answers) {
            if (!multipleChoice)
                ans.selected = false;
        }

        answers.get(index).selected = isSelected;

        selectedCount = 0;
        for (Answer ans : answers) {
            if (ans.selected)
                selectedCount++;
        }
    }

    public boolean isMultipleChoice() {
        return multipleChoice;
    }

    public String getQuestion() {
        return query;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public int getMaxSelections() {
        return maxSelections;
    }

    /**
     * Multiple choice sets bit i for each selected answer, and XOR acts as OR since each bit is
     * touched once, so answers 0 and 2 give 1 + 4 = 5. Single choice keeps only the bit of the
     * highest selected index. Index 15 makes the short mask negative.
     */
    public short getSelectionMask() {

        short mask = 0;

        for (short i = 0; i < answerCount; i++) {

            if (answers.get(i).selected) {

                short bit = (short)(1 << i);

                if (multipleChoice)
                    mask ^= bit;
                else
                    mask = bit;
            }
        }
        return mask;
    }

    public int getSelectedCount() {
        return selectedCount;
    }


}
