/*
 * Decides whether a string is accepted by folding a match state through ordered rules, starting
 * from false. Positive rules can only switch the state on, and negated rules can only switch it
 * off, so later rules override earlier ones.
 */
package com.dorviza.cloud.utilscala.collections

import java.util.regex.Pattern

/**
  * Matches an input against a sequence of rules, folding the match state through them in order
  */
object MultiRegex {

  sealed trait Rule {
    def matches(matchState: Boolean, input: String): Boolean
  }

  case class PatternRule(pattern: Pattern) extends Rule {
    override def matches(matchState: Boolean, input: String): Boolean = {
      if (matchState)
        true
      else
        pattern.matcher(input).matches()
    }
  }

  case class NegateRule(rule: Rule) extends Rule {
    override def matches(matchState: Boolean, input: String): Boolean = {
      // A negation only clears an existing match, testing its inner rule from a false state.
      if (matchState)
        !rule.matches(false, input)
      else
        false
    }
  }

  case class CompositeRule(rules: Traversable[Rule]) extends Rule {
    override def matches(matchState: Boolean, input: String): Boolean = {
      if (matchState)
        true
      else
        MultiRegex(rules)(input)
    }
  }

  case object AllRule extends Rule {
    override def matches(matchState: Boolean, input: String): Boolean = true
  }

  object Rule {
    def apply(rule: String): Rule = rule match {
      case "*" => AllRule
      // Each leading "!" adds one more NegateRule wrapper.
      case r if r startsWith "!" => NegateRule(Rule(r.drop(1)))
      case r => PatternRule(Pattern.compile(r))
    }

    def apply(patternMaker: String => Pattern)(rule: String): Rule = rule match {
      case "*" => AllRule
      case r if r startsWith "!" => NegateRule(Rule(patternMaker)(r.drop(1)))
      case r => PatternRule(patternMaker(r))
    }
  }

  /**
   * For example, with rules "*" and "!tmp.*", the input "tmp1" ends false and "log" ends true;
   * empty rules give false.
   */
  def apply(rules: Traversable[Rule])(input: String): Boolean = (false /: rules) ((matchState, rule) => rule.matches(matchState, input))
}
